/*
 * Runs the game once per test class inside a headless MicroEmulator and checks its rules by
 * reading and writing the canvas's private fields through reflection. Every test gets the one
 * shared canvas through startScreen or play, so each test starts from the start screen whatever
 * the previous test left behind. The game loop runs on its own thread, so waitFor polls each
 * expected change for up to three seconds instead of asserting at once. display() always looks up
 * the current MIDlet through AppUtil.midlet, so tests that run after the quit test act on the
 * rebuilt game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.AppUtil;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the MIDlet in MicroEmulator, headless, and drives its GameCanvas by key presses. Chance is
 * fixed: every random draw of the game returns 1000, so no birds or extras appear on their own.
 * Where a job waits on chance or the clock, the test sets up that moment in the game's state.
 */
public class GameCanvasTest
{
  /**
   * The one key every press sends; the game is driven only through this key.
   */
  private static final int KEY = Canvas.KEY_NUM5;
  /**
   * Compared with pixel(), which masks off alpha, so the colour is written without an alpha byte.
   */
  private static final int START_PICTURE = 0x5A96E6;
  private static final int PLAY_BACKGROUND = 0xFFFF78;

  @BeforeClass
  public static void launch()
  {
    // Loading the MIDlet with the system class loader makes GameCanvas and the other game types
    // here the same classes the emulator runs, so the casts and reflective field reads work.
    Headless.main(new String[] { "--appclassloader", "system", "unnamed.Startup" });
    // The emulator sets the canvas current some time after launch, so this waits for it rather
    // than checking once.
    waitFor("the game on the display", () -> display().getCurrent() instanceof GameCanvas);
  }

  @Test
  public void launchShowsTheStartScreen()
  {
    GameCanvas g = startScreen();
    // State 0 is the start screen, state 1 is play and state 2 is the end screen.
    assertEquals(0, getInt(g, "state"));
    waitFor("the start picture", () -> pixel(g) == START_PICTURE);
  }

  @Test
  public void keyOnStartScreenStartsPlay()
  {
    GameCanvas g = startScreen();
    press();
    assertEquals(1, getInt(g, "state"));
    assertEquals(0, getInt(g, "score"));
    waitFor("the play field", () -> pixel(g) == PLAY_BACKGROUND);
  }

  /**
   * The first jump starts at full strength 800, and each later press leaves a weaker jump.
   */
  @Test
  public void eachJumpIsWeakerUntilNone()
  {
    GameCanvas g = play();
    int scrollY = getInt(g, "scrollY");
    int[] strengths = new int[6];
    for (int i = 0; i < strengths.length; i++) {
      strengths[i] = getInt(g, "bounceStrength");
      if (i < 5) press();
    }
    // Each value is read before the next press and is 5/8 of the one before, rounded down: 500*5/8
    // = 312.5 gives 312 and 195*5/8 = 121.875 gives 121. After the fifth press the strength is 0.
    assertArrayEquals(new int[] { 800, 500, 312, 195, 121, 0 }, strengths);
    // scrollY falls as the view follows the player upward.
    waitFor("the player rising", () -> getInt(g, "scrollY") < scrollY);
    waitFor("stars trailing", () -> hasParticle(g, "starImage"));
  }

  @Test
  public void landingOnAPlatformStopsTheFallAndRestoresTheJump()
  {
    GameCanvas g = play();
    press();
    // A positive velocityY means moving down, so the jump has peaked.
    waitFor("the fall after the jump", () -> getInt(g, "velocityY") > 0);
    AnimatedSprite player = (AnimatedSprite)get(g, "player");
    // The platform's top lies 3 px above the player's feet.
    Scene platform = platformAtPlayer(g, player.getFrameHeight(0) * 50 + 600 - 300);
    items(g).addElement(platform);
    waitFor("the landing", () -> getInt(g, "bounceStrength") == 800);
    // platform.posY is the platform's top edge in world terms, and subtracting scrollY gives its
    // screen position. The player's feet lie half a frame below player.posY, and the check allows
    // 1 px either way.
    waitFor("the player standing on the platform top", () -> getInt(g, "velocityY") == 0
        && Math.abs(platform.posY - getInt(g, "scrollY") - player.posY - player.getFrameHeight(0) * 50) <= 100);
  }

  @Test
  public void carrotsScoreOnceAndTheBigOneFloatsUp()
  {
    GameCanvas g = play();
    Scene small = platformWith(g, (Image)get(g, "carrotImage"));
    // A small carrot adds 1 to the score and is removed from its platform.
    waitFor("the carrot collected", () -> getInt(g, "score") == 1 && small.sprites.isEmpty());

    Scene big = platformWith(g, (Image)get(g, "bigCarrotImage"));
    Scene carrot = (Scene)big.sprites.elementAt(0);
    int posY = carrot.posY;
    // A big carrot is not removed; it is marked active instead.
    waitFor("the big carrot collected", () -> carrot.active);
    waitFor("the big carrot floating up", () -> carrot.posY < posY - 30);
    // The earlier carrot scored 1 and the big one scores 100, so the total is 101.
    assertEquals(101, getInt(g, "score"));
    assertEquals(1, big.sprites.size());
  }

  @Test
  public void floatingSpritesBounceAndTakeCarrotsOrPushDown()
  {
    GameCanvas g = play();
    set(g, "score", 100);
    AnimatedSprite cloud = floatingSprite(g, 0);
    waitFor("the bounce up and carrots taken", () -> getInt(g, "score") < 100 && getInt(g, "velocityY") < 0);
    assertTrue(cloud.timestamp > 0);
    int taken = 100 - getInt(g, "score");
    // The kind 0 sprite bounces the player up and takes a share of the carrots, expected here to
    // be between 12 and 50 of the 100.
    assertTrue("took " + taken, taken >= 12 && taken <= 50);
    assertTrue(hasParticle(g, "carrotImage"));

    set(g, "score", 5);
    AnimatedSprite second = floatingSprite(g, 0);
    waitFor("the score stopping at 0", () -> second.timestamp > 0 && getInt(g, "score") == 0);

    set(g, "score", 10);
    AnimatedSprite pusher = floatingSprite(g, 1);
    // A kind 1 sprite pushes the player down at velocityY 800 and leaves the score untouched.
    waitFor("the push down", () -> getInt(g, "velocityY") == 800);
    waitFor("the touch marked", () -> pusher.timestamp > 0);
    // The extra frames give any late deduction time to show before the score is checked.
    frames();
    assertEquals(10, getInt(g, "score"));
  }

  @Test
  public void birdLaunchesThePlayerAndRestoresTheJump()
  {
    GameCanvas g = play();
    // The player is mid-jump, with bounceStrength below 800, so the test can see the bird restore
    // it.
    press();
    AnimatedSprite player = (AnimatedSprite)get(g, "player");
    AnimatedSprite bird = new AnimatedSprite(new String[] { "/bird1.png", "/bird2.png" }, 5);
    bird.scale = 100;
    bird.mover = new Drifter(1000, 0);
    bird.posX = player.posX;
    // Adding scrollY turns the player's screen position into the world position enemies use.
    bird.posY = player.posY + getInt(g, "scrollY");
    ((Vector)get(g, "enemies")).addElement(bird);
    // The launch must be faster upward than a full 800 jump.
    waitFor("the launch", () -> getInt(g, "velocityY") < -800 && getInt(g, "bounceStrength") == 800);

    AnimatedSprite diver = new AnimatedSprite(new String[] { "/bird1.png", "/bird2.png" }, 5);
    diver.mover = new Drifter(0, 1000);
    diver.playAnimation(1, 1);
    // One move step is applied by hand here, outside the game loop.
    diver.mover.moveSprite(diver);
    assertEquals("drift down", 40, diver.posY);
    assertEquals("first frame", 1, getInt(diver, "frame"));
  }

  @Test
  public void everyTenSecondsTheGameWidensAndEveryFourthStepSpeedsUp()
  {
    GameCanvas g = play();
    int minGap = getInt(g, "minGap");
    int minSpacing = getInt(g, "minSpacing");
    int speed = getInt(g, "scrollSpeed");
    set(g, "lastSpeedUpTime", Long.valueOf(System.currentTimeMillis() - 10001));
    waitFor("a speed-up step", () -> getInt(g, "speedLevel") == 1);
    frames();
    // Each step widens minGap by 100 and minSpacing by 200.
    assertEquals(minGap + 100, getInt(g, "minGap"));
    assertEquals(minSpacing + 200, getInt(g, "minSpacing"));
    // Steps 1 to 3 leave the speed as it was.
    assertEquals(speed, getInt(g, "scrollSpeed"));
    assertFalse(((BlinkingText)get(g, "speedLabel")).enabled);

    set(g, "speedLevel", 3);
    set(g, "lastSpeedUpTime", Long.valueOf(System.currentTimeMillis() - 10001));
    waitFor("the fourth step", () -> getInt(g, "speedLevel") == 4);
    frames();
    // The fourth step adds 300 to scrollSpeed and shows the label.
    assertEquals(speed + 300, getInt(g, "scrollSpeed"));
    BlinkingText label = (BlinkingText)get(g, "speedLabel");
    assertTrue(label.enabled);
    // A time of 1 lets the hiding be seen well within the wait.
    label.showFor(1);
    waitFor("the speed label hiding once its time is up", () -> !label.enabled);
  }

  @Test
  public void fallingOffEndsPlayAndKeepsTheBestScore() throws Exception
  {
    GameCanvas g = play();
    int best = storedHighScore();
    fallOff(g, best + 7);
    // best + 7 beats the stored best, so it counts as new, the old best is kept as previousScore,
    // and the store now holds best + 7.
    assertTrue((Boolean)get(g, "newHighScore"));
    assertEquals(best, getInt(g, "previousScore"));
    assertEquals(best + 7, storedHighScore());

    // startScreen takes the game from the end screen back to the start, and the press starts a new
    // game.
    startScreen();
    press();
    // best + 3 does not beat the stored best + 7, so nothing is replaced.
    fallOff(g, best + 3);
    assertFalse((Boolean)get(g, "newHighScore"));
    assertEquals(best + 7, getInt(g, "previousScore"));
    assertEquals(best + 7, storedHighScore());
  }

  @Test
  public void keyOnEndScreenReturnsToStartScreen()
  {
    GameCanvas g = play();
    fallOff(g, 0);
    press();
    assertEquals(0, getInt(g, "state"));
    waitFor("the start picture", () -> pixel(g) == START_PICTURE);
  }

  @Test
  public void quitDestroysTheMidletAndAStartAgainBuildsAFreshGame()
  {
    GameCanvas g = startScreen();
    Startup midlet = AppUtil.midlet;
    display().commandAction((Command)get(g, "quitCommand"), g);
    // Quitting hands control back to the emulator's launcher.
    waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);

    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("a new game", () -> AppUtil.midlet != midlet && display().getCurrent() instanceof GameCanvas);
    GameCanvas fresh = (GameCanvas)display().getCurrent();
    assertNotSame(g, fresh);
    assertEquals(0, getInt(fresh, "state"));
  }

  @Test
  public void resumeShowsTheSameGameWithOneThread() throws Exception
  {
    GameCanvas g = play();
    // Counts the loop threads before the pause, so the check can show that resuming starts none.
    int threads = gameThreads();
    MIDletBridge.getMIDletAccess(AppUtil.midlet).pauseApp();
    // On resume the game must show the same canvas, still in play.
    MIDletBridge.getMIDletAccess(AppUtil.midlet).startApp();
    assertSame(g, display().getCurrent());
    assertEquals(1, getInt(g, "state"));
    assertEquals(threads, gameThreads());
  }

  /** Presses a key and waits until the display has handed it to the game. */
  private static void press()
  {
    display().keyPressed(KEY);
    CountDownLatch handled = new CountDownLatch(1);
    display().getDisplay().callSerially(handled::countDown);
    try {
      // If the display has not run the runnable within 3 s, the test fails.
      assertTrue(handled.await(3, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      // An interrupt becomes an AssertionError, so the test fails instead of going on.
      throw new AssertionError(e);
    }
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(AppUtil.midlet).getDisplayAccess();
  }

  /** The current game on its start screen, with chance fixed. */
  private static GameCanvas startScreen()
  {
    GameCanvas g = (GameCanvas)display().getCurrent();
    set(g, "random", new Random() {
      protected int next(int bits) {
        return 1000;
      }
    });
    if (getInt(g, "state") != 0) {
      set(g, "state", 2);
      press();
    }
    return g;
  }

  /** A new game in play, with the field left empty by the last one. */
  private static GameCanvas play()
  {
    GameCanvas g = startScreen();
    // The fields are emptied before the press that starts play, so each test adds only the
    // platforms and enemies it needs.
    items(g).removeAllElements();
    ((Vector)get(g, "enemies")).removeAllElements();
    press();
    return g;
  }

  /** The widest platform, centred on the player and dy below the player's centre. */
  private static Scene platformAtPlayer(GameCanvas g, int dy)
  {
    AnimatedSprite player = (AnimatedSprite)get(g, "player");
    Scene item = new Scene();
    item.image = ((Image[])get(g, "platformImages"))[4];
    item.posX = player.posX - item.image.getWidth() * 50;
    item.posY = getInt(g, "scrollY") + player.posY + dy - item.image.getHeight() * 50;
    return item;
  }

  /** A platform below the player with one carrot of the given image at the player. */
  private static Scene platformWith(GameCanvas g, Image carrot)
  {
    Scene item = platformAtPlayer(g, 2000);
    Scene v = new Scene();
    v.image = carrot;
    // Carrot coordinates are in the platform's own pixels. This centres the carrot across the
    // platform and places its centre 20 px above the platform's middle.
    v.posX = item.image.getWidth() / 2 - carrot.getWidth() / 2;
    v.posY = item.image.getHeight() / 2 - 20 - carrot.getHeight() / 2;
    item.sprites = new Vector();
    item.sprites.addElement(v);
    items(g).addElement(item);
    return item;
  }

  /** A platform whose floating sprite of the given kind sits on the player. */
  private static AnimatedSprite floatingSprite(GameCanvas g, int kind)
  {
    AnimatedSprite sprite = new AnimatedSprite(new String[] { "/ccc1.png" }, 5);
    sprite.scale = 100;
    sprite.kind = kind;
    Scene item = platformAtPlayer(g, sprite.getFrameHeight(0) * 50 + 600);
    item.sprite = sprite;
    items(g).addElement(item);
    return sprite;
  }

  /** Sets the score and the moment a second into a fall below the screen, and waits for the end. */
  private static void fallOff(GameCanvas g, int score)
  {
    set(g, "score", score);
    set(g, "fallStartTime", Long.valueOf(System.currentTimeMillis() - 2000));
    ((AnimatedSprite)get(g, "player")).posY = (g.getHeight() + 60) * 100;
    set(g, "falling", Boolean.TRUE);
    waitFor("the end screen", () -> getInt(g, "state") == 2);
    frames();
  }

  private static int storedHighScore() throws Exception
  {
    // Opening with create set to true gives an empty store when no score was ever saved, and that
    // reads as 0.
    RecordStore store = RecordStore.openRecordStore("scorestr", true);
    if (store.getNumRecords() == 0) return 0;
    byte[] b = store.getRecord(1);
    // The first record's first four bytes are read as a big-endian int. For example 00 00 01 2C
    // gives 256 + 44 = 300. Byte 0 is not masked because its top bit is the sign of the result.
    return (b[0] << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
  }

  private static Vector items(GameCanvas g)
  {
    return (Vector)get(g, "items");
  }

  private static boolean hasParticle(GameCanvas g, String image)
  {
    Vector particles = ((Emitter)get(g, "particleField")).particles;
    for (int i = 0; i < particles.size(); i++) {
      // Images are compared by identity with the game's own image field.
      if (((Particle)particles.elementAt(i)).image == get(g, image)) return true;
    }
    return false;
  }

  private static int pixel(GameCanvas g)
  {
    int[] rgb = new int[1];
    ((Image)get(g, "bufferImage")).getRGB(rgb, 0, 1, 1, 1, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  private static int gameThreads()
  {
    int n = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        // Counts frames of GameCanvas.run across the stacks of all live threads.
        if (e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")) n++;
      }
    }
    return n;
  }

  /** Lets the game's loop run a few frames (40 ms each). */
  private static void frames()
  {
    // 150 ms covers three full 40 ms frames.
    sleep(150);
  }

  private static void waitFor(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 3000;
    // The condition is tested before the deadline, so a condition that becomes true at the limit
    // still passes.
    while (!condition.getAsBoolean()) {
      assertTrue("waited for " + what, System.currentTimeMillis() < end);
      sleep(1);
    }
  }

  private static void sleep(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static Object get(Object o, String name)
  {
    try {
      return field(o, name).get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static int getInt(Object o, String name)
  {
    return ((Integer)get(o, name)).intValue();
  }

  private static void set(Object o, String name, Object value)
  {
    try {
      field(o, name).set(o, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Object o, String name) throws NoSuchFieldException
  {
    // getDeclaredField finds only fields declared by the object's exact class, not by its
    // superclasses. Each name used here must belong to that class itself, and setAccessible opens
    // private fields.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
