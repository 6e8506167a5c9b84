import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * Play through the canvas and the world as the MIDlet joins them, on the test level (test.dat):
 * a block at column 2, a ladder at column 6 up to a platform that ends at column 11, a bonus item
 * at column 10, the exit at 13, the required item above column 14, spikes at 16, conveyors at 18 to
 * 21, and a pen from 23 to 33 where a hazard flies at head height and, right of a block at 26,
 * another runs on the ground.
 */
public class WorldTest
{
  @Before
  public void start() throws Exception
  {
    Game.start();
    Game.play();
    // The descriptor turns invincibility on, so it is switched off for deaths to happen.
    Game.canvas.invincible = false;
    // No step tones: this host has no sound device.
    Game.world.flags = 0;
  }

  @Test
  public void theCatSpeedsUpAndAWallStopsIt() throws Exception
  {
    Game.level(5, 0);
    Game.canvas.keyPressed(Canvas.KEY_NUM4);
    Game.tick(1);
    // Speed grows by one each tick: 1 pixel, then 2 more, from x 80 (column 5).
    assertEquals(80 - 1, Game.canvas.playerX);
    Game.tick(1);
    assertEquals(80 - 3, Game.canvas.playerX);
    Game.tick(20);
    // The block at column 2 covers pixels 32 to 47, so the cat stops at 48 to 51.
    assertTrue(Game.canvas.playerX >= 48 && Game.canvas.playerX < 52);
  }

  @Test
  public void conveyorsPushEachTheirWay() throws Exception
  {
    Game.level(18, 0);
    Game.tick(2);
    // Each conveyor moves the cat 3 pixels a tick: 6 pixels in two ticks, left at 18, right at 21.
    assertEquals(18 * 16 - 6, Game.canvas.playerX);
    Game.put(21, 0);
    Game.tick(2);
    assertEquals(21 * 16 + 6, Game.canvas.playerX);
  }

  @Test
  public void walkingOffALedgeFallsAndLandsOnTheFloor() throws Exception
  {
    Game.level(10, 3);
    assertTrue(Game.world.onGround);
    Game.canvas.keyPressed(Canvas.KEY_NUM6);
    for (int i = 0; i < 12 && !Game.canvas.falling; i++)
      Game.tick(1);
    // The cat drops lined up with the column past the ledge, moving on at half speed.
    assertTrue(Game.canvas.falling);
    // Column 12 times 16 plus 2 is x 194.
    assertEquals(12 * 16 + 2, Game.canvas.playerX);
    Game.tick(10);
    assertFalse(Game.canvas.falling);
    assertEquals(0, Game.canvas.playerY);
    assertTrue(Game.world.onGround);
  }

  @Test
  public void jumpsRiseAndLandStraightOrAcrossAGap() throws Exception
  {
    Game.level(8, 0);
    Game.hold(Canvas.KEY_NUM2, 1);
    // One tick of holding 2 already lifts the cat 16 pixels.
    assertEquals(16, Game.canvas.playerY);
    Game.tick(12);
    assertEquals(0, Game.canvas.playerY);
    assertEquals(8 * 16, Game.canvas.playerX);
    assertFalse(Game.canvas.charging);

    // Across the spikes at column 16.
    Game.put(15, 0);
    Game.hold(Canvas.KEY_NUM3, 14);
    // Adding 8 before dividing by 16 gives the nearest column: 18, past the spikes at 16.
    assertEquals(18, (Game.canvas.playerX + 8) / 16);
    assertEquals(0, Game.canvas.playerY);
    // Landing clears the sideways speed.
    assertEquals(0, Game.canvas.horizontalSpeed);
    assertEquals("1", Game.state());
  }

  @Test
  public void aJumpFromUnderAPlatformLandsOnItsTop() throws Exception
  {
    Game.level(9, 1);
    Game.hold(Canvas.KEY_NUM2, 12);
    // The platform's top is at y 48, three tiles up.
    assertEquals(48, Game.canvas.playerY);
    assertFalse(Game.canvas.falling);
    assertTrue(Game.world.onGround);
  }

  @Test
  public void theLadderIsClimbedToItsTopAndDownToTheFloor() throws Exception
  {
    Game.level(6, 0);
    Game.hold(Canvas.KEY_NUM2, 16);
    assertFalse(Game.canvas.climbing);
    assertEquals(48, Game.canvas.playerY);
    // The cat leaves the ladder at x 6 times 16 plus 2 on the platform at y 48.
    assertEquals(6 * 16 + 2, Game.canvas.playerX);
    assertTrue(Game.world.onGround);
    assertFalse(Game.world.inAir());

    Game.hold(Canvas.KEY_NUM8, 16);
    assertFalse(Game.canvas.climbing);
    assertEquals(0, Game.canvas.playerY);
  }

  @Test
  public void itemsCountAndTakeTimeOffAndTheLastOpensTheExit() throws Exception
  {
    Game.level(9, 3);
    Game.hold(Canvas.KEY_NUM4, 8);
    // The bonus item adds 2000 but counts as no required item.
    assertEquals(2000, Game.canvas.score);
    assertEquals(0, Game.canvas.itemsCollected);

    // The exit is shut until the required item is taken.
    Game.put(13, 0);
    Game.tick(1);
    // On the shut exit the state stays 1, as in play.
    assertEquals("1", Game.state());
    Game.put(14, 0);
    Game.hold(Canvas.KEY_NUM2, 12);
    assertEquals(1, Game.canvas.itemsCollected);
    // The required item adds 1000 and counts.
    assertEquals(3000, Game.canvas.score);
    Game.put(13, 0);
    Game.tick(1);
    assertEquals("3", Game.state());
  }

  @Test
  public void spikesCostALifeAndTheCatRestartsWithItsItems() throws Exception
  {
    Game.level(14, 0);
    Game.hold(Canvas.KEY_NUM2, 12);
    int lives = Game.canvas.lives;
    Game.put(16, 0);
    Game.tick(1);
    assertTrue(Game.canvas.dead);
    // Pose 128 is the pose on a hit, with or without invincibility.
    assertEquals(128, Game.canvas.pose);
    Game.tick(30);
    assertEquals("2", Game.state());
    assertEquals(lives - 1, Game.canvas.lives);
    // The timer stays paused until key 5 restarts the level.
    assertTrue(Game.canvas.timerPaused);

    Game.canvas.keyPressed(Canvas.KEY_NUM5);
    assertEquals("1", Game.state());
    // The restart is at x 0 and keeps the item taken before.
    assertEquals(0, Game.canvas.playerX);
    assertEquals(1, Game.canvas.itemsCollected);
    assertFalse(Game.canvas.timerPaused);
  }

  @Test
  public void theCatDucksUnderTheBirdButTheRunnerHitsIt() throws Exception
  {
    // The bird flies from column 27 to the wall at 33, back over column 25 to the wall at 23, and
    // back again.
    Game.level(25, 0);
    Game.canvas.keyPressed(Canvas.KEY_NUM8);
    assertTrue(Game.canvas.ducking);
    boolean passedOver = false;
    // 130 ticks cover the bird's trip; headBlocked(false) becomes true for at least one tick as it
    // passes over the ducking cat.
    for (int i = 0; i < 130; i++)
    {
      Game.tick(1);
      passedOver |= Game.world.headBlocked(false);
    }
    assertTrue(passedOver);
    assertFalse(Game.canvas.dead);
    Game.canvas.keyReleased(Canvas.KEY_NUM8);
    // Standing up, the cat is hit within 120 ticks.
    for (int i = 0; i < 120 && !Game.canvas.dead; i++)
      Game.tick(1);
    assertTrue(Game.canvas.dead);

    // The runner, right of the block at 26, reaches a cat at 31 within 30 ticks.
    Game.level(31, 0);
    for (int i = 0; i < 30 && !Game.canvas.dead; i++)
      Game.tick(1);
    assertTrue(Game.canvas.dead);
    assertTrue(Game.world.touchingHazard());
  }

  @Test
  public void anInvincibleCatIsKnockedBackAndTheStarSkipsALevel() throws Exception
  {
    Game.level(16, 0);
    Game.canvas.invincible = true;
    Game.tick(1);
    assertFalse(Game.canvas.dead);
    assertEquals(128, Game.canvas.pose);
    assertEquals(0, Game.canvas.horizontalSpeed);

    Game.canvas.levelIndex = 2;
    Game.canvas.keyPressed(Canvas.KEY_STAR);
    // The skip is not finished when keyPressed returns, so this polls up to two seconds for state
    // 6.
    for (int i = 0; i < 100 && !Game.state().equals("6"); i++)
      Thread.sleep(20);
    Game.pause();
    assertEquals(3, Game.canvas.levelIndex);
    assertEquals(1, Game.world.itemsNeeded);
  }

  @Test
  public void allFourLevelsArePlayedThroughAndTheirBestTimesKept() throws Exception
  {
    String[] runs = {
      "r50 .6 u16 .2 l12 .8 l12 .12 r20 .2 31 .15 r6 .4 31 .15 r30 .4 31 .14 .20",
      "r20 .4 31 .15 r6 .4 31 .15 r10 .6 r6 .4 31 .15 .2 r4 .52 r12 .4 .50 .91 31 .15 r30 .4 31 .16 r12 .8",
      "r26 .6 u26 .2 r20 .10 .1 r10 .10 r25 .6 d14 .2 d36 r14 .4 31 .15 r30 .10",
      "r30 .6 31 .15 r9 .6 u18 .2 r20 .10 .1 r10 .10 .25 r8 .10 .30 d34 .4 31 .15 r16 .4 31 .15 .1 31 .15 .20 r6 .6"};
    for (int level = 0; level < runs.length; level++)
    {
      if (level > 0)
        Game.next();
      assertEquals(level, Game.canvas.levelIndex);
      Game.script(runs[level]);
      // The fourth level ends in state 5; the others end in state 3.
      assertEquals(level < 3 ? "3" : "5", Game.state());
      assertEquals(Game.world.itemsNeeded, Game.canvas.itemsCollected);
      assertTrue(SaveData.exists("level" + level + "time"));
    }

    long best = SaveData.toLong(SaveData.read("level0time"));
    Game.play();
    // A new play starts on level 0 with its saved best time.
    assertEquals(best, Game.canvas.bestTime);
  }
}
