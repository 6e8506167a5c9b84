/**
 * Loads a level on its own thread into the shared Level from levelPath, then asks the canvas to
 * show that level's intro; while loading is set, the canvas shows a loading dialog and ignores
 * keys.
 */
public final class LevelLoader extends Thread
{
  private Level world = null;
  private KittyGameCanvas game = null;
  /**
   * Volatile because run writes it while the canvas reads it when painting and handling keys.
   */
  public volatile boolean loading = false;
  public String levelPath = "";

  public LevelLoader(KittyGameCanvas game, Level world, KittyGameCanvas canvas)
  {
    super();
    this.world = world;
    this.game = canvas;
  }


  public final void run()
  {
    System.out.println("Loading level " + levelPath);
    loading = true;
    // Load the world from data
    world.clear();
    world.load(levelPath);

    // Display the level introduction
    game.showLevelIntro();
    loading = false;
  }
}
