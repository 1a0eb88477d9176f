import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/**
 * Runs the sketch as main does, under Xvfb, with the device stand-in on /dev/ttyUSB9 as its
 * peer, and drives it with mouse clicks posted to the window. The tests run in name order, so
 * that the first one finds no port picked yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class monitorNTARSv1Test {

  // Frame 1 puts each trace on its own row: the angles past ±90 at the panel's top and bottom
  // edges (y 100 and 340), the rates at ±400 degrees per second (y 124 and 316). Frame 3 is
  // garbled, with two values: it must be dropped and leave the samples flowing.
  static final int[][] FRAMES = {{2000, -2000, 6981, -6981}, {2100, -2100, 7000, -7000}, {1, 2}};
  static final String PORT = "/dev/ttyUSB9";
  static monitorNTARSv1 sketch = new monitorNTARSv1();
  static Process device;
  static File commands;
  static volatile PImage frame;

  @BeforeClass
  public static void start() throws Exception {
    File frames = File.createTempFile("frames", ".txt");
    commands = File.createTempFile("commands", ".txt");
    frames.deleteOnExit();
    commands.deleteOnExit();
    List<String> lines = new ArrayList<String>();
    for (int[] f : FRAMES) {
      lines.add(PApplet.join(PApplet.str(f), ","));
    }
    Files.write(frames.toPath(), lines);
    device = new ProcessBuilder("python3", "stubs/ntars_device.py", frames.getPath()).redirectOutput(commands).start();
    waitFor(() -> new File(PORT).exists());
    PApplet.runSketch(new String[] {"monitorNTARSv1"}, sketch);
    waitFor(() -> sketch.frameCount > 2);
    sketch.registerMethod("post", new Drawn());
  }

  /** Keeps a copy of each frame once it is drawn whole. */
  public static class Drawn {
    public void post() {
      frame = sketch.get();
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    device.destroy();
    device.waitFor();
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  /** Waits until the sketch has drawn n more frames. */
  static void waitFrames(int n) throws Exception {
    int target = sketch.frameCount + n;
    waitFor(() -> sketch.frameCount >= target && frame != null);
  }

  static void click(int x, int y) throws Exception {
    EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    long now = System.currentTimeMillis();
    queue.postEvent(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    queue.postEvent(new MouseEvent(sketch, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    waitFrames(3);
  }

  /** How often the device has printed that it received the command. */
  static long count(String command) {
    try {
      return Files.readAllLines(commands.toPath()).stream().filter(command::equals).count();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** True when a pixel within two rows of y in column x is close to the colour c. */
  static boolean shows(int x, int y, int c) {
    PImage drawn = frame;
    for (int row = y - 2; row <= y + 2; row++) {
      int p = drawn.get(x, row);
      if (Math.abs(sketch.red(p) - sketch.red(c)) < 50 && Math.abs(sketch.green(p) - sketch.green(c)) < 50
          && Math.abs(sketch.blue(p) - sketch.blue(c)) < 50) {
        return true;
      }
    }
    return false;
  }

  /** The middle of a dropdown row: the list is set at y 70, with a 15 px bar and 15 px items. */
  static int itemY(int row) {
    return 85 + 15 * row + 7;
  }

  /** Picks the device's port in the dropdown, as a user does, and waits for its "<CAH>". */
  static void pickDevicePort() throws Exception {
    long before = count("<CAH>");
    int row = Arrays.asList(Serial.list()).indexOf(PORT);
    click(50, 77);
    click(50, itemY(row));
    waitFor(() -> count("<CAH>") > before);
  }

  static void connect() throws Exception {
    if (!sketch.arsConnection) {
      pickDevicePort();
    }
    // Column 600 draws sample 490.
    waitFor(() -> sketch.rollAng[480] != 0);
    waitFrames(2);
  }

  /** Waits for new samples, then for none while the sketch draws 40 more frames. */
  static void assertFlowing(boolean flowing) throws Exception {
    float[] before = sketch.rollAng;
    if (flowing) {
      waitFor(() -> sketch.rollAng != before);
    } else {
      waitFrames(3);
      float[] held = sketch.rollAng;
      waitFrames(40);
      assertSame(held, sketch.rollAng);
    }
  }

  @Test
  public void startDrawsTheWindowFrameAfterFrame() throws Exception {
    assertEquals(650, sketch.width);
    assertEquals(450, sketch.height);
    waitFrames(2);
    assertEquals(sketch.color(255), frame.get(300, 110));
    assertEquals(sketch.ColorOfBackground, frame.get(300, 90));
  }

  @Test
  public void portListShowsEverySerialPortOnClick() throws Exception {
    int ports = Serial.list().length;
    assertTrue(ports > 0);
    click(50, 77);
    for (int row = 0; row < ports; row++) {
      assertNotEquals(sketch.ColorOfBackground, frame.get(88, itemY(row)));
    }
    assertEquals(sketch.ColorOfBackground, frame.get(88, itemY(ports)));
    click(50, 77);
    assertEquals(sketch.ColorOfBackground, frame.get(88, itemY(0)));
  }

  @Test
  public void beforeAPortIsPickedStopIsIgnored() throws Exception {
    assertFalse(sketch.arsConnection);
    click(195, 75);
    assertFalse(sketch.stopBt.buttonClicked);
  }

  @Test
  public void pickingThePortConnectsAndSendsCAH() throws Exception {
    pickDevicePort();
    assertTrue(sketch.arsConnection);
    assertEquals(PORT, sketch.connectPort);
  }

  static float[][] traces() {
    return new float[][] {sketch.rollAng, sketch.pitchAng, sketch.rollAngVel, sketch.pitchAngVel};
  }

  @Test
  public void framesArriveInDegreesAndSaturateAtThePanelEdge() throws Exception {
    connect();
    // A read made while calAngles runs finds arrays of unequal lengths, or changed on a second read.
    float[][][] read = new float[1][][];
    waitFor(() -> {
      read[0] = traces();
      return Arrays.equals(read[0], traces()) && Arrays.stream(read[0]).allMatch(a -> a.length == read[0][0].length);
    });
    float[][] t = read[0];
    assertEquals(500, t[0].length);
    int f = Math.abs(t[0][499] - PApplet.degrees(FRAMES[0][0] / 1000f)) < 0.01f ? 0 : 1;
    for (int i = 0; i < 4; i++) {
      assertEquals(PApplet.degrees(FRAMES[f][i] / 1000f), t[i][499], 0.01f);
      assertEquals(PApplet.degrees(FRAMES[1 - f][i] / 1000f), t[i][498], 0.01f);
    }
    assertTrue(shows(600, 100, sketch.ColorOfRollAngLine));
    assertTrue(shows(600, 340, sketch.ColorOfPitchAngLine));
    // A partial line, such as the end of one that was cut as the port opened, is dropped too.
    sketch.calAngles("\n");
  }

  @Test
  public void saturatingValueClampsKeepingTheSign() {
    assertEquals(-90, sketch.saturatingValue(-120, 90), 0);
    assertEquals(45, sketch.saturatingValue(45, 90), 0);
  }

  @Test
  public void pauseFreezesTheGraphAndASecondClickResumes() throws Exception {
    connect();
    click(115, 75);
    assertFlowing(false);
    click(115, 75);
    assertFlowing(true);
  }

  @Test
  public void stopSendsCAEAndASecondClickSendsCAH() throws Exception {
    connect();
    long cae = count("<CAE>"), cah = count("<CAH>");
    click(195, 75);
    waitFor(() -> count("<CAE>") > cae);
    assertFlowing(false);
    click(195, 75);
    waitFor(() -> count("<CAH>") > cah);
    assertFlowing(true);
  }

  @Test
  public void traceButtonsShowAndHideTheirTraces() throws Exception {
    connect();
    int[] buttonX = {170, 270, 370, 470};
    int[] traceY = {100, 340, 124, 316};
    int[] colors = {sketch.ColorOfRollAngLine, sketch.ColorOfPitchAngLine, sketch.ColorOfRollAngVelLine, sketch.ColorOfPitchAngVelLine};
    boolean[] shownAtStart = {true, true, false, false};
    for (int i = 0; i < 4; i++) {
      assertEquals(shownAtStart[i], shows(600, traceY[i], colors[i]));
      click(buttonX[i], 400);
      assertEquals(!shownAtStart[i], shows(600, traceY[i], colors[i]));
      click(buttonX[i], 400);
    }
  }
}
