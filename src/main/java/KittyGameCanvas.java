import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay canvas.  It displays the level, handles input and updates the
 * player position.  The canvas can release its images using
 * {@link #releaseImages()} and reload them via {@link #loadImages()}.
 */
public final class KittyGameCanvas extends Canvas implements Runnable
{

  /**
   * The game state.  The player can be on a help page, playing the game or
   * have lost a life.
   */
  private static int stateHelp = 0, statePlaying = 1, stateLost = 2, stateLevelClear = 3, stateGameOver = 4, stateGameWon = 5;
  // Additional state used when showing a short introduction for each level
  private static int stateLevelIntro = 6;
  /**
   * The canvas starts on the help page; any key from that page or the level intro starts the timer
   * before play begins.
   */
  private int state = KittyGameCanvas.stateHelp;

  /**
  * The game world.
  */
  private Level world = null;

  /**
   * A loader that loads the world data on a separate thread
   */
  private LevelLoader loader = null;

  /**
   * The game thread.
   */
  private Thread gameThread = null;

  /**
   * The size of the game canvas.
   */
  public int screenWidth = 0, screenHeight = 0;

  /**
   * The number of lives the cat has.
   */
  public int lives = 3;

  /**
   * The level index.
   */
  public int levelIndex = 0, itemsCollected = 0, lastLevelIndex = 3;

  /**
   * The best time to get through the level.
   */
  public long bestTime = 0;

  /**
   * Bonus from collected items; it is subtracted from the elapsed time.
   */
  public int score = 0;

  // Timer fields
  public long startMillis = 0;
  /**
   * While paused this holds the moment the pause began, so resuming can shift startMillis forward
   * by the paused span.
   */
  public long pauseStartMillis = 0;
  /**
   * The elapsed time is only recomputed while the timer runs and has started; once stopped or
   * paused it keeps the last value.
   */
  public long elapsedMillis = 0;
  public boolean timerStopped = false;
  public boolean timerPaused = false;

  /**
   * The position of the player.
   */
  public int playerX = 0, playerY = 0;

  /**
   * The speed of the player.
   */
  public int horizontalSpeed = 0, verticalSpeed = 0;

  /**
   * The pose the player is on.
   */
  public int pose = 1;

  /**
   * States for the player - whether they are falling, climbing, running, etc
   */
  public boolean falling = false, charging = false, resetSpeedOnLand = false, movingRight = false, movingLeft = false, climbing = false, dead = false, ducking = false, facingRight = true;

  /**
   * Whether the player's acceleration has been boosted.
   */
  public boolean accelerationBoost = false;

  /**
   * The maximum speed of the cat, the ticks spent charging a jump and the jump height in ticks
   */
  public int maxSpeed = 4, chargeTicks = 0, jumpHeight = 3;

  /**
   * The images used by the game.
   */
  public Image menuIcon, topBar, panelImage, heartImage;

  /**
   * The MIDlet that the game is used in.
   */
  private Tamagotchi midlet = null;

  private PixelFont font = null;

  /**
   * The random number source.
   */
  private RandomSource dice = null;

  /**
   * Sound player
   */
  private SoundPlayer sound;

  /**
   * A flag that indicates the fanfare sound has played. It plays only once per level.
   */
  public boolean fanfarePlayed = false;
  /**
   * When set, a hit still plays the sound and knocks the cat back but does not set dead, and the
   * star key skips levels.
   */
  public boolean invincible = false;
    
  public boolean debugLog = false;

  /**
   * Construct a game canvas for the specified menu.
   *
   * @param world     the world for the level.
   * @param midlet    the midlet to which the game canvas belongs.
   * @param dice      the random number source.
   * @param sound     the sound player.
   */
  public KittyGameCanvas(Level world, Tamagotchi midlet, RandomSource dice, SoundPlayer sound)
  {
    // The world keeps a back reference to this canvas, so it must be set before the loader or game
    // loop touches the world.
    super();

    // Store the game midlet.
    this.midlet = midlet;

    // Store the level.
    this.world = world;
    this.sound = sound;
    this.world.canvas = this;
    // The loader keeps the canvas so that once loading finishes it can call showLevelIntro.
    loader = new LevelLoader(this, world, this);
    this.midlet = midlet;

    // Store the random number source.
    this.dice = dice;

    // In fullscreen mode, we can read the joypad.
    this.setFullScreenMode(true);
  }


  /**
   * Rolls the per-game boosts and then restarts at the first level. Lives are reset to 3 before
   * the rolls, so the extra or lost life applies on top of 3.
   */
  public final void applyRandomBoosts()
  {
    // Chance of a jump height boost
  	int roll = dice.rollJump(100);
    // Lives return to 3 here on every call, before the extra or lost life roll is applied.
    lives = 3;
    if (roll > 80)
    {
      jumpHeight = 5;
      System.out.println("Jump Distance Boost!");
    }
    else
    {
      jumpHeight = 3;
    }

    // Acceleration boost
    roll = dice.rollSpeed(100);
    if (roll < 30)
    {
      accelerationBoost = true;
      System.out.println("Acceleration Boost!");
    }
    else
    {
      accelerationBoost = false;
    }

    // Extra life or lost life
    roll = dice.rollMercy(100);
    // An extra life needs two rolls to pass; the lost life branch takes four fresh rolls and is
    // only tried when the extra life fails.
    if (roll > 80 && dice.rollHeart(100) < 20)
    {
      lives++;
    }
    else if (dice.rollJump(100) < 30 && dice.rollSpeed(100) > 50 && dice.rollMercy(100) < 50 && dice.rollHeart(100) > 60)
    {
      lives--;
    }

    // Apply level reset
    levelIndex = 0;
    // levelIndex must be set to 0 first, because resetLevel reads the best time for the current
    // index.
    resetLevel();
  }

  /**
   * Reset the game state at the start of a level.
  */
  private void resetLevel()
  {
    // Clear the player attributes.
    charging = false;
    falling = false;
    resetSpeedOnLand = false;
    movingRight = false;
    movingLeft = false;
    climbing = false;
    dead = false;
    ducking = false;
    playerX = 0;
    playerY = 0;
    horizontalSpeed = 0;
    verticalSpeed = 0;
    pose = 1;
    itemsCollected = 0;
    // Every level starts on the help page
    state = stateHelp;
    score = 0;
    startMillis = 0;
    pauseStartMillis = 0;
    elapsedMillis = 0;
    timerStopped = false;
    timerPaused = false;
    fanfarePlayed = false;
    // If the saved time cannot be read, the level has no best time, as when none is saved.
    try
    {
      if (SaveData.exists("level" + levelIndex + "time"))
      {
        // Get the best time to complete the level
        bestTime = SaveData.toLong(SaveData.read("level" + levelIndex + "time"));
      }
      else
      {
        bestTime = 0;
      }
    }
    catch (Exception e)
    {
      // It wasn't possible to read the best time.
      bestTime = 0;
    }

    // Clear the player attributes.
    dead = false;
    climbing = false;
    movingLeft = false;
    movingRight = false;
    resetSpeedOnLand = false;
    charging = false;
    falling = false;
    chargeTicks = 0;

    // Reset the world
    world.reset();
    // The pose is copied after world.reset so the reset cannot overwrite it before the next paint.
    world.pose = pose;

    // Update the world sprite data.
    world.setPlayer(playerX, playerY, dead);
  }

  /**
   * Restart the level after the player loses a life.
  */
  private void restartLevel()
  {
    // Clear the player attributes.
    charging = false;
    falling = false;
    resetSpeedOnLand = false;
    movingRight = false;
    movingLeft = false;
    climbing = false;
    dead = false;
    ducking = false;
    playerX = 0;
    playerY = 0;
    horizontalSpeed = 0;
    verticalSpeed = 0;
    // Unlike resetLevel, the timer, score and items collected are kept, so a lost life restarts
    // the player but not the level's progress.
    pose = 1;

    // Change state to continue playing the current level.
    state = statePlaying;

    // Clear the player attributes.
    dead = false;
    climbing = false;
    movingLeft = false;
    movingRight = false;
    resetSpeedOnLand = false;
    charging = false;
    falling = false;
    chargeTicks = 0;

    // Reset the world
    world.reset();
    world.pose = pose;

    // Update the world sprite data.
    world.setPlayer(playerX, playerY, dead);
  }

  /**
   * Called from the loader thread once a level has finished loading. The game loop was stopped by
   * nextLevel, so it is started again here.
   */
  public final void showLevelIntro()
  {
    // The level is now loaded - reset game state and show the intro screen
    resetLevel();
    state = stateLevelIntro;
    startGameLoop();
  }

  /**
    * Load the images and the font used in the game.
  */
  public final void loadImages()
  {
    // Any failure here is ignored, so one missing resource leaves that field and the later ones
    // null, and paint would then fail on them.
    try
    {
      // Load the menu icon image.
      menuIcon = Image.createImage("/platform/menu.png");
      
      // Load the top bar image
      topBar = Image.createImage("/platform/thinbar.png");

      // Load the heart image
      heartImage = Image.createImage("/platform/heart.png");

      // Load the HELP/ALERT panel
      panelImage = Image.createImage("/game_panel.png");

      // Create the pixel font.
      font = new PixelFont("/fonts/pxlhgr_outline");
    }
    catch (java.lang.Exception e)
    {
    }
  }

    /**
      * Release the images used in the game.
    */

  public final void releaseImages()
  {
    topBar = null;
    menuIcon = null;
    panelImage = null;
    heartImage = null;
    // imagesReleased tests only menuIcon, so all four images must be cleared together.
    System.gc();
  }


  /**
   * menuIcon is taken as the marker for the whole image set; loadImages sets it first and
   * releaseImages clears it.
   */
  public final boolean imagesReleased()
  {
    return menuIcon == null;
  }

  /**
   * Paint the game state.
   *
   * @param g   the graphics object.
   */
  public final void paint(Graphics g)
  {
    // Get the size of the canvas.
    screenWidth = getWidth();
    // The size is read on every paint so that the layout follows any change of the canvas size.
    screenHeight = getHeight();

    // If the loading is in progress
    if (loader.loading)
    {
      // Show the "Loading" dialog
      int dialogX = (screenWidth - panelImage.getWidth()) / 2, dialogY = (screenHeight - panelImage.getHeight()) / 2;
      g.drawImage(panelImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
      String msg = "Loading level " + (levelIndex + 1) + "...";
      // Centred text: with a 176 pixel wide screen and a 60 pixel wide message, x is (176 - 60) /
      // 2 = 58.
      font.draw(g, msg, (screenWidth - font.width(msg)) / 2, (getHeight() - font.lineHeight) / 2);
      if (debugLog) System.out.println("Loading level " + (levelIndex + 1) + "...");
    }
    else
    {
      // Draw the world.
      world.paintLevel(g, state == statePlaying);

      g.drawImage(menuIcon, screenWidth - menuIcon.getWidth() - 5, getHeight() - menuIcon.getHeight() - 3, Graphics.TOP | Graphics.LEFT);

      // Draw the top bar
      g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Display the time now or total time if completed
      long displayElapsed = 0;

      // The elapsed time is refreshed while painting, so the clock keeps moving even when the
      // state is not playing.
      updateElapsed();
      // The item bonus is in milliseconds. With 45000 ms elapsed and a score of 3000, the display
      // shows (45000 - 3000) / 1000 = 42.
      displayElapsed = elapsedMillis - (score);
      long displayTime = displayElapsed / 1000;

      // Display Time at top-left
      font.draw(g, "Time: " + Long.toString(displayTime), 5, 1);

      // Display Level
      font.draw(g, "Level: " + Integer.toString(levelIndex + 1), 50, 1);

      // Draw Lives with heart
      g.drawImage(heartImage, 100, 1, Graphics.TOP | Graphics.LEFT);
      // The life count sits 2 pixels to the right of the heart icon, which is drawn at x = 100.
      font.draw(g, Integer.toString(lives), 100 + heartImage.getWidth() + 2, 1);

      // Display help
      if (state == stateHelp || state == stateLevelIntro || state == stateLost || state == stateLevelClear || state == stateGameOver || state == stateGameWon)
      {
        // Center the help page.
        int helpPageX = (screenWidth - panelImage.getWidth()) / 2, helpPageY = (screenHeight - panelImage.getHeight()) / 2;
        g.drawImage(panelImage, helpPageX, helpPageY, Graphics.TOP | Graphics.LEFT);

        // Show the help text.
        String helpText = "";
        if (state == stateHelp)
        {
          helpText = "Help Kitty get to the end of each level quickly.\n" + "Fastest Time - " + (bestTime == 0 ? "not set" : (bestTime / 1000) + " seconds") + "\n" + "Press any key";
        }
        else if (state == stateLevelIntro)
        {
          helpText = "Level " + (levelIndex + 1) + "\n\n" + "Fastest Time\n" + (bestTime == 0 ? "not set" : (bestTime / 1000) + " seconds") + "\n\n" + "Press any key";
        }
        else if (state == stateLost)
        {
          helpText = "Oh No!\n" + "You've lost a life.\n" + "Press any key to try again.";
        }
        else if (state == stateLevelClear)
        {
          helpText = "Well Done!\n" + "Now on to the next level.\n" + "Press any key";
        }
        else if (state == stateGameOver)
        {
          helpText = "Game Over!\n" + "Better luck next time.\n" + "Press any key";
        }
        else if (state == stateGameWon)
        {
          helpText = "Congratulations!!\n\n" + "You\u2019ve finished the game!";
        }

        // Now wrap the help text and center each line.
        String[] helpLines = PixelFont.split("\n", font.wrap(helpText, 115));
        // Lines are centred vertically using the pitch of lineHeight + 2 that they are drawn with.
        int top = (getHeight() - helpLines.length * (font.lineHeight + 2)) / 2;
        for (int i = 0; i < helpLines.length; i++)
        {
          font.draw(g, helpLines[i], (getWidth() - font.width(helpLines[i])) / 2, top);
          top = top + font.lineHeight + 2;
        }
      }
    }  // end if loading
  }


  private void startTimer()
  {
    timerStopped = false;
    timerPaused = false;
    elapsedMillis = 0;
    pauseStartMillis = 0;
    // A startMillis of 0 means the timer has not started, and updateElapsed leaves the elapsed
    // time alone in that case.
    startMillis = System.currentTimeMillis();
  }

  private void pauseTimer()
  {
    if (!timerPaused)
    {
      // compute elapsed since start and set flags
      elapsedMillis = System.currentTimeMillis() - startMillis;
      // elapsedMillis is frozen at the pause moment; resumeTimer then adds the paused span to
      // startMillis.
      pauseStartMillis = System.currentTimeMillis();
      timerPaused = true;
    }
  }

  private void resumeTimer()
  {
    if (timerPaused)
    {
      timerPaused = false;
      // Moving the start forward by the paused span leaves the paused time out of later readings.
      // For example, a 5000 ms pause adds 5000 to startMillis.
      startMillis += (System.currentTimeMillis() - pauseStartMillis);
    }
  }

  private void stopTimer()
  {
    if (!timerStopped)
    {
      timerStopped = true;
      // This is the time that completeLevel compares against the best time and saves.
      elapsedMillis = System.currentTimeMillis() - startMillis;
    }
  }

  private void updateElapsed()
  {
    if (!timerStopped && !timerPaused && startMillis > 0)
    {
      elapsedMillis = System.currentTimeMillis() - startMillis;
    }
  }

    /**
     * Start the game thread.
    */
  private void startGameLoop()
  {
    // Only one loop thread may run. A new thread starts only after stopGameLoop has cleared the
    // field.
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

    /**
     * Stop the game thread.
    */
  private void stopGameLoop()
  {
    // Clearing the field ends run at its next check of the loop condition; the thread is not
    // interrupted.
    gameThread = null;
  }


    /**
     * Loop updating the parts of the game.
    */
  public final void run()
  {
    // Get the current thread.
    Thread currentThread = Thread.currentThread();

    // The loop ends as soon as gameThread no longer refers to this thread, either after a stop or
    // after a newer loop has been started.
    while (gameThread == currentThread)
    {
      // Get the time when we started to update the state.
      long startTime = System.currentTimeMillis();

      // If the game is in playing state...
      if (state == statePlaying)
      {
        // Update the player.
        updatePlayer();

        // Update the world.
        world.update();
      }

      // Set the player pose depending on how they were facing
      world.pose = pose;

      // Update the world sprite data.
      world.setPlayer(playerX, playerY, dead);

      // Display the new state.
      repaint();
      // Waiting for the paint to finish keeps the state from changing while a frame is being
      // drawn.
      serviceRepaints();

      // Get the time after we updated.
      long endTime = System.currentTimeMillis();

      // If we haven't used 50 milliseconds, wait until we have.
      try
      {
        // Each frame takes at least 50 ms, about 20 updates a second. A frame that took 12 ms
        // sleeps for 38 ms.
        if (endTime - startTime < 50)
          Thread.sleep(50 - (endTime - startTime));
      }
      catch (Exception e)
      {
      }
    }
  }


    /**
     * Update the state of the player.
    */
  private void updatePlayer()
  {
    // Move the player according to their momentum and descending/ascending states
    if (dead)
    {
      // Player is dead - fall off screen and reset the level
      if (!falling)
      {
        // Player is dead - bounce up slowly
        verticalSpeed = verticalSpeed / 2;

        // Halving a positive speed reaches 0, never below, so the cat falls once the bounce speed
        // halves away. For example 32 goes 16, 8, 4, 2, 1, 0.
        if (verticalSpeed <= 0)
        {
          falling = true;
        }
      }
      else
      {
        // Player is dead - add gravity and bounce off
        verticalSpeed = verticalSpeed - 4;
      }

      // A positive verticalSpeed raises playerY, so y grows upward and the dead cat leaves through
      // the bottom once below -30.
      playerY = playerY + verticalSpeed;

      if (playerY < -30)
      {
        // Player is dead - reduce lives and restart level
        state = stateLost;
        lives--;
        // Game over happens when the life count drops below zero; the display is then set back to
        // 0.
        if (lives == -1)
        {
          state = stateGameOver;
          // Stop the timer and keep the recorded time
          stopTimer();
          lives = 0;
          if (midlet.soundEnabled)
            sound.play("/sound/fanfare.mid", "audio/midi");
        }
        else
          pauseTimer();
      }
    }
    else if (climbing)
    {
      // Player is climbing up or down a ladder
      // Line the player up with the ladder
      playerX = ((playerX + (world.playerWidth >> 1)) / world.tileSize * world.tileSize) + ((world.playerWidth - world.sprite.width) >> 1);
      
      // Set the player pose to be climbing
      pose = 6;

      // Climbing stops when the ladder ends in the direction of travel, or when standing still on
      // the ground at either end of a ladder.
      if ((verticalSpeed > 0 && !world.canClimbUp()) || (verticalSpeed < 0 && !world.canClimbDown()) || (verticalSpeed == 0 && world.onGround && world.canClimbDown() && !world.canClimbUp()) || (verticalSpeed == 0 && world.onGround && !world.canClimbDown() && world.canClimbUp()))
      {
       // Kitty has hit the bottom or top of the ladder. Stop moving up and down.
        pose = facingRight ? 1 : 0;

        // Stop climbing the ladder
        climbing = false;
      }
      else
      {
        playerY = playerY + verticalSpeed;

        if (playerY < 0)
          playerY = 0;
        // Clamped so the cat stays inside the level height.
        if (playerY > world.height() - world.playerHeight)
          playerY = world.height() - world.playerHeight;

        // Play the cat step sound
        if (verticalSpeed != 0 && ((world.flags & 1) == 1))
          world.stepSound();
      }
    }
    else if (charging)
    {
      // Player is jumping - set the necessary pose
      pose = facingRight ? 33 : 32;

      if (!falling)
      {
        // Player is charging a jump - diminish verticle momentum and keep charging if no momentum
        verticalSpeed = verticalSpeed >> 1;

        if (verticalSpeed == 0)
        {
          chargeTicks++;

          // Finished charging WHEN length of ticks equals jump height
          if (chargeTicks == jumpHeight)
          {
            // Now falling
            // Charge has run its course having reached the highest point
            falling = true;
            // Starting at -1 lets the doubling below speed the fall up: -1, -2, -4 and so on.
            verticalSpeed = -1;
          }
        }
      }
      else
      {
        // Player is jumping - multiply fall speed
        if (verticalSpeed > -(world.playerHeight >> 1))
          verticalSpeed = verticalSpeed << 1;

        if (!world.inAir() && world.onGround)
        {
          // Player has landed
          falling = false;
          charging = false;
          verticalSpeed = 0;

          if (resetSpeedOnLand)
          {
            horizontalSpeed = 0;
          }

          // Set the pose to walking
          pose = horizontalSpeed > 0 ? 5 : horizontalSpeed < 0 ? 4 : facingRight ? 1 : !facingRight ? 0 : 0;
        }
      }

      // Move the player
      playerY = playerY + verticalSpeed;

      // Stop the player from going off top of screen
      if (playerY < 0)
        playerY = 0;
    }
    else if (world.inAir() && !falling)
    {
      // Player has walked off ledge - fall now
      horizontalSpeed = horizontalSpeed >> 1;
      verticalSpeed = -1;
      // The cat is dropped by 2 at once so that the next frame does not count it as still on the
      // ledge.
      playerY -= 2;
      falling = true;
      // Line the player up with the main sprite
      playerX = (playerX + (world.playerWidth >> 1)) / world.tileSize * world.tileSize;

      // Set the player pose now to be in the air
      pose = horizontalSpeed > 0 ? 33 : 32;
    }
    else
    {
      if (falling)
      {
        if (!(world.inAir()) && world.onGround)
        {
          // Player has landed
          falling = false;
          verticalSpeed = 0;
          // Doubling restores the speed that was halved on walking off the ledge.
          horizontalSpeed = horizontalSpeed << 1;

          // Set the pose to walking
          pose = horizontalSpeed > 0 ? 5 : horizontalSpeed < 0 ? 4 : facingRight ? 1 : !facingRight ? 0 : 0;
        }
        else
        {
          // Player is jumping - multiply fall speed
          if (verticalSpeed > -(world.playerHeight >> 1))
            verticalSpeed = verticalSpeed << 1;

          playerY = playerY + verticalSpeed;

          // Stop the player from going off top of screen
          if (playerY < 0)
            playerY = 0;
        }
      }
      else if (ducking)
      {
        // Show the ducking pose
        pose = !facingRight ? 8 : 9;
      }
      else if (movingRight)
      {
        if (horizontalSpeed < maxSpeed)
        {
          // Speed player up to a ceiling
          horizontalSpeed = horizontalSpeed + 1;

          if (accelerationBoost)
            horizontalSpeed++;

          // With the acceleration boost the speed rises by 2 each tick, so it is clamped to keep
          // it from passing maxSpeed.
          if (horizontalSpeed > maxSpeed)
            horizontalSpeed = maxSpeed;
        }

        // Set the pose to walking
        pose = 5;
      }
      else if (movingLeft)
      {
        if (horizontalSpeed > -maxSpeed)
        {
          // Speed player up to a ceiling
          horizontalSpeed = horizontalSpeed - 1;

          if (accelerationBoost)
            horizontalSpeed--;

          // This mirrors the right-hand clamp for movement to the left.
          if (horizontalSpeed < -maxSpeed)
            horizontalSpeed = -maxSpeed;
        }

        // Set the pose to walking
        pose = 4;
      }
      else if (!movingLeft && !movingRight)
      {
        if (horizontalSpeed > 0)
          horizontalSpeed--;
        else if (horizontalSpeed < 0)
          horizontalSpeed++;

        // Set the pose to walking
        pose = horizontalSpeed > 0 ? 5 : horizontalSpeed < 0 ? 4 : facingRight ? 1 : !facingRight ? 0 : 0;
      }
    }

    // On ground - check for hazard, stop cat on ledge or reset if caught in level
    if (world.onGround)
    {
      // The player has been hit
      if (world.touches(Level.spikes) || world.headBlocked(ducking) || world.touchingHazard())
      {
        if (midlet.soundEnabled)
          sound.play("/sound/cathit.mid", "audio/midi");
        if (!invincible)
        {
          // The knockback below is applied even when invincible, so the cat still bounces but does
          // not die.
          dead = true;
        }
        falling = false;
        // This sets the height of the death bounce, which the dead branch halves each tick before
        // the fall begins.
        verticalSpeed = 32;
        horizontalSpeed = 0;
        pose = 128;
      }
      else if (world.touches(Level.pushLeft))
      {
        // Push the player to the left
        playerX = playerX - (maxSpeed - 1);
      }
      else if (world.touches(Level.pushRight))
      {
        // Push the player to the right
        playerX = playerX + (maxSpeed - 1);
      }

      // Stop the player from going too far left or right
      if (playerX < 0)
        playerX = 0;
      if (playerX > world.width() - world.playerWidth)
        playerX = world.width() - world.playerWidth;
    }

    // Move horizontally if the way is clear
    if (((horizontalSpeed > 0) && world.clearRight(falling | charging)) || ((horizontalSpeed < 0) && world.clearLeft(falling | charging)))
    {
      // Move the player
      playerX += horizontalSpeed;

      // Stop the player from going too far left or right
      if (playerX < 0)
        playerX = 0;
      if (playerX > world.width() - world.playerWidth)
        playerX = world.width() - world.playerWidth;

      // Play the cat step sound
      if ((world.flags & 1) == 1)
        world.stepSound();
    }
  }


    /**
     * Collect an item on a tile.
     *
     * @param tileIndex   the tile index.
     * @param required    whether the item counts towards completing the level.
    */
  public final void collectItem(int tileIndex, boolean required)
  {
    // If music is enabled, play the pickup noise.
    if (midlet.soundEnabled)
      sound.play("/sound/pickup.mid", "audio/midi");
    // Tile 5 is worth 1000 ms and tiles 3 and 13 are worth 2000 ms off the time.
    if (tileIndex == 5)
    {
      score += 1000;
    }
    else if (tileIndex == 3 || tileIndex == 13)
    {
      score += 2000;
    }

    // Increase the number of items collected
    if (required)
      itemsCollected++;

    // Uses equality, so this fires once, on the collection that reaches the required count.
    if (itemsCollected == world.itemsNeeded)
      world.onAllCollected();

    System.out.println("required=" + world.itemsNeeded + "  got " + itemsCollected);
  }


    /**
     * Trigger level complete mode.
    */
  public final void completeLevel()
  {
    // Reaching the exit does nothing until every required item has been collected.
    if (itemsCollected == world.itemsNeeded)
    {
      if (!fanfarePlayed)
      {
        // If music is enabled, play the fanfare.
        if (midlet.soundEnabled)
        {
          sound.play("/sound/fanfare.mid", "audio/midi");
        }
        fanfarePlayed = true;
      }

      // Indicate that the player is won.
      state = levelIndex == lastLevelIndex ? stateGameWon : stateLevelClear;

      // Stop the timer and keep the recorded time
      stopTimer();

      // Check for fastest time and save if fastest
      if (bestTime == 0 || bestTime > elapsedMillis - score)
      {
        // Store the new best time.
        try
        {
          SaveData.write(elapsedMillis - score, "level" + levelIndex + "time");
        }
        catch (Exception e)
        {
          // It wasn't possible to store the new best time.
          // This isn't important and we don't need to show it to the player.
        }
      }
    }
    else
    {
      System.out.println("Not collected everything");
    }
  }


    /**
     * Proceed to the next level.
    */
  private void nextLevel()
  {
    // The loop is stopped while loading; showLevelIntro starts it again once the data is in.
    stopGameLoop();

    // Initiate the level loader
    loader = null;
    levelIndex++;
    // A Thread can be started only once, so each level needs a new loader.
    loader = new LevelLoader(this, world, this);
    // The path follows the new index, for example "/platform/level1.dat" after the first level.
    loader.levelPath = "/platform/level" + levelIndex + ".dat";
    loader.start();

    // Repaint so the "Loading" text displays
    repaint();
  }


    /**
     * Handle key events.
     * @param keyCode   the pressed key.
    */
  public final void keyPressed(int keyCode)
  {
    // If loading is in progress, then ignore any keypresses
    if (loader.loading)
      return;

    // Key code -7 exits.
    if (keyCode == -7)
    {
      // Return to the menu.
      stopGameLoop();
      // The soft key with code -7 leaves the game from any state.
      midlet.exitToMenu();
      return;
    }
    else if (state == stateGameOver)
    {
      // Return to the menu.
      stopGameLoop();
      midlet.exitToMenu();
      return;
    }
    else if (state == stateLevelClear)
    {
      // Proceed to the next level.
      nextLevel();
      return;
    }
    else if (state == stateLost || state == stateHelp || state == stateLevelIntro)
    {
      // If the player lost a life, they have now pressed a key to continue.
      // If currently on help page or show level intro then start timer
      if (state == stateHelp || state == stateLevelIntro)
      {
        // The timer is restarted only when leaving help or the intro; after a lost life it resumes
        // instead, keeping the earlier time.
        startTimer();
      }
      else
      {
        // Continue playing the current level from the beginning.
        // And resume the paused timer
        resumeTimer();
      }
      // restartLevel is what moves the state to playing for all three screens.
      restartLevel();
      return;
    }
    // Ignore any keypresses if falling or dead
    else if (falling || dead)
    {
      return;
    }
    else
    {
      // Get the game action for the key.
      int gameAction = getGameAction(keyCode);
      // If the left game action is set and the player can move left...
      if ((gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && world.canGoLeft())
      {
        // ...set the moving left flag.
        movingLeft = true;
        // The two directions are exclusive, so only the latest press applies.
        movingRight = false;

        // Player is not ducking
        ducking = false;
        // Player is now facing left
        facingRight = false;
      }

      // If the right game action is set and the player can move right...
      else if ((gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && world.canGoRight())
      {
        // ...set the moving right flag.
        movingRight = true;
        movingLeft = false;

        // Player is not ducking
        ducking = false;
        // Player is now facing right
        facingRight = true;
      }

      // If the up game action is set...
      else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
      {
        if (world.canClimbUp() && !charging && !falling)
        {
          // Start climbing and set the moving up flag.
          horizontalSpeed = 0;
          // A positive speed means upward here; the cat climbs 4 units per tick.
          verticalSpeed = 4;
          charging = false;
          climbing = true;
          falling = false;
          resetSpeedOnLand = false;

          // Player is not ducking
          ducking = false;
        }
        else if (!charging && !falling && !climbing)
        {
          // Start charging a jump straight up.
          chargeTicks = 0;
          charging = true;
          climbing = false;
          falling = false;
          resetSpeedOnLand = false;
          // Player is not ducking
          ducking = false;
          // A jump starts at the player height and halves each tick, as handled in updatePlayer.
          verticalSpeed = world.playerHeight;
        }
      }

      // Otherwise, if the down game action is set...
      else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
      {
        if (!falling && !charging)
        {
          // Player is ducking - use the down key to prone
          if (world.canClimbDown())
          {
            // Start climbing and set the moving down flag.
            horizontalSpeed = 0;
            // A negative speed means climbing down.
            verticalSpeed = -4;
            climbing = true;
            charging = false;

            // Player is not ducking
            ducking = false;
          }
          else
          {
            ducking = true;
            horizontalSpeed = 0;
            verticalSpeed = 0;
          }
        }
      }
      else if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM1)
      {
        if (!charging && !falling && !climbing)
        {
          verticalSpeed = world.playerHeight;
          // A diagonal jump uses a fixed sideways speed of 4. resetSpeedOnLand clears that speed
          // on landing.
          horizontalSpeed = keyCode == Canvas.KEY_NUM3 ? 4 : -4;
          facingRight = keyCode == Canvas.KEY_NUM3;
          chargeTicks = 0;
          charging = true;
          falling = false;
          resetSpeedOnLand = true;
          climbing = false;
          // Player is not ducking
          ducking = false;
        }
      }
      else if (keyCode == Canvas.KEY_STAR && invincible)
      {
        // complete the level
        if (levelIndex != lastLevelIndex)
          nextLevel();
        else
          state = stateGameWon;
      }
    }
  }


    /**
     * Handle key events.
     * @param keyCode   the released key.
    */
  public final void keyReleased(int keyCode)
  {
    // If loading is in progress, then ignore any keypresses
    if (loader.loading)
      return;

    // Releasing any key ends ducking.
    ducking = false;

    // Now check if the movement key was released
    int gameAction = getGameAction(keyCode);

    if ((gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4))
    {
      movingLeft = false;
    }

    else if ((gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6))
    {
      movingRight = false;
    }
    else
    // If climbing a ladder, stop moving vertically
    if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8) && climbing)
    {
      // Releasing the key stops the climb but keeps the cat on the ladder.
      verticalSpeed = 0;
    }
  }


    /**
     * Handle the canvas being shown.
    */
  public final void showNotify()
  {
    // Restart the game thread.
    startGameLoop();
  }


    /**
     * Handle the canvas being hidden.
    */
  public final void hideNotify()
  {
    // Stop the game thread.
    stopGameLoop();
  }

}
