/*
 * Runs the real sketch under the display that xvfb-run gives, against the stand-in controller from
 * stubs/ on /dev/ttyACM0 (a name that sorts before the machine's own ports, so the sketch opens it
 * at start), and drives it with Processing mouse and key events as a user does. What reached the
 * controller is read from the stand-in's log, one command a line.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Proc_4_Ch_ControllerTest {

  static final String PORT = "/dev/ttyACM0";
  /**
   * The controller's standard error is redirected here, so the file holds one received command per
   * line. mark() and expectSent() work on character offsets into it.
   */
  static final Path LOG = Path.of("target/servo-controller.log");
  static final int LEFT = PConstants.LEFT, RIGHT = PConstants.RIGHT;
  static Process controller;
  static TestSketch sketch;

  /** Keeps the test JVM alive when the sketch exits; nothing else is overridden. */
  static class TestSketch extends Proc_4_Ch_Controller {
    /**
     * This is set on the sketch's thread and polled by the test thread in waitFor(), so it is
     * volatile to keep the write visible.
     */
    volatile boolean exited;

    /**
     * This replaces the real exit with a flag, so pressing ESC in the last test does not terminate
     * the test JVM.
     */
    @Override
    public void exitActual() {
      exited = true;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // The redirect below needs the target directory to exist before the process starts.
    Files.createDirectories(LOG.getParent());
    // redirectError(File) truncates the log, so offset 0 means "since this run started". The
    // replies on standard output are discarded because the sketch reads them from the port, not
    // from this pipe.
    controller = new ProcessBuilder("bash", "stubs/servo-controller", PORT)
        .redirectError(LOG.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // The sketch opens the first listed port during setup, so the device path must exist before
    // the sketch starts.
    waitFor(() -> Files.exists(Path.of(PORT)));
    sketch = new TestSketch();
    PApplet.runSketch(new String[] { "Proc_4_Ch_Controller" }, sketch);
    // Once two frames have passed, setup() has finished and draw() has run, so tests see an opened
    // port and initial fields.
    waitFor(() -> sketch.frameCount > 2);
  }

  @AfterAll
  static void stop() throws Exception {
    controller.destroy();
    controller.waitFor();
  }

  @Test
  @Order(1)
  void startOpensFirstPortAndRequestsSettings() throws Exception {
    // The port that sorts first is the one picked at start.
    assertEquals(Serial.list()[0], sketch.comName);
    assertEquals(PORT, sketch.msgCOM);
    assertEquals(1, sketch.comFlag);
    // Offset 0 checks that the settings request was sent at any time since the log began.
    expectSent(0, "SE.");
    // The reply "SE values 255,255,255,255" is shown cut to 20 characters.
    waitFor(() -> sketch.msgRx.equals("SE values 255,255,25"));
    // stty reports the baud rate the sketch configured on the port.
    Process stty = new ProcessBuilder("stty", "-F", PORT, "speed").start();
    assertEquals("115200", new String(stty.getInputStream().readAllBytes()).trim());
  }

  @Test
  void portFieldClosesAndOpensTheNextPort() throws Exception {
    reset();
    click(30, 120, LEFT);
    // The pair is enabled first so the test can check that disconnecting turns the enables off; a
    // right-click on the port field disconnects.
    click(170, 320, RIGHT);
    assertEquals(0, sketch.comFlag);
    assertEquals("----", sketch.msgCOM);
    assertFalse(sketch.Ch_En[0] || sketch.Ch_En[1]);
    // Writes while disconnected are not buffered, so nothing is left waiting for a later port.
    sketch.usbPortWrite("PT0.PV1.");
    assertEquals("", sketch.usbBuff);

    // A port that cannot be opened, next in the list, shows -Error-.
    Path broken = Path.of("/dev/ttyACM1");
    // A dangling link gives the list a name that fails to open.
    Files.createSymbolicLink(broken, Path.of("/nonexistent"));
    try {
      click(170, 320, LEFT);
      assertEquals("/dev/ttyACM1", sketch.comName);
      assertEquals("-Error-", sketch.msgCOM);
      assertEquals(0, sketch.comFlag);
    } finally {
      Files.delete(broken);
    }
    // Further clicks go round the list back to the stand-in.
    for (int n = Serial.list().length; n > 0 && !PORT.equals(sketch.msgCOM); n--) click(170, 320, LEFT);
    assertEquals(PORT, sketch.msgCOM);
    assertEquals(1, sketch.comFlag);
  }

  @Test
  void enableTogglesThePairAndAHoldCopiesIt() {
    reset();
    long from = mark();
    click(30, 120, LEFT);
    assertTrue(sketch.Ch_En[0] && sketch.Ch_En[1]);
    assertFalse(sketch.Ch_En[2] || sketch.Ch_En[3]);
    // Enabling the pair sets both channels 0 and 1 to 255.
    expectSent(from, "PT0.PV255.PT1.PV255.");
    click(30, 220, LEFT);
    assertTrue(sketch.Ch_En[2] && sketch.Ch_En[3]);

    // Holding on row 0 turns its pair off, then copies that to every channel.
    press(30, 120, LEFT);
    assertFalse(sketch.Ch_En[0]);
    waitFor(() -> !sketch.Ch_En[2] && !sketch.Ch_En[3]);
    release(30, 120);
    // A hold that turns the pair on sends every pair in turn, not only the last channel's.
    from = mark();
    press(30, 120, LEFT);
    expectSent(from, "PT1.PV255.PT0.PV255.PT2.PV255.PT3.PV255.PT3.PV255.PT2.PV255.PT4.PV0.");
    release(30, 120);
  }

  @Test
  void arrowsStepTheValueByOneOrFiveAndRepeatWhenHeld() {
    reset();
    click(30, 120, LEFT);
    long from = mark();
    click(288, 120, LEFT);
    assertEquals(254, sketch.servoVal[0]);
    // 254 * 496 = 125984, and integer division by 255 gives 494, so the handle sits at x = 316 +
    // 494 = 810.
    assertEquals(316 + 254 * 496 / 255, sketch.JoyXval[0]);
    expectSent(from, "PT0.PV254.");
    // With SHIFT the step is 5: 254 - 5 = 249.
    shiftClick(288, 120);
    assertEquals(249, sketch.servoVal[0]);
    press(288, 120, LEFT);
    // The value reaching 246 or lower needs at least three repeated steps after the first, which
    // shows that holding repeats.
    waitFor(() -> sketch.servoVal[0] <= 246);
    release(288, 120);
  }

  @Test
  void dragMovesTheValueAndSendsThePair() {
    reset();
    click(30, 120, LEFT);
    long from = mark();
    // 564 is 316 + 248, about half of the 496-pixel track, so the value lands on 127.
    drag(120, 812, 564);
    assertEquals(564, sketch.JoyXval[0]);
    assertEquals(127, sketch.servoVal[0]);
    expectSent(from, "PT0.PV127.PT1.PV255.");
  }

  @Test
  void lowerLimitArrowsAndField() {
    reset();
    click(30, 120, LEFT);
    click(181, 120, LEFT);
    assertEquals(0, sketch.servoVLL[0]);
    long from = mark();
    click(264, 120, LEFT);
    assertEquals(1, sketch.servoVLL[0]);
    expectSent(from, "PT0.PL1.");
    click(220, 120, LEFT);
    assertEquals(254, sketch.servoVLL[0]);
    click(220, 120, RIGHT);
    assertEquals(0, sketch.servoVLL[0]);
  }

  @Test
  void upperLimitArrowsAndField() {
    reset();
    click(30, 120, LEFT);
    click(947, 120, LEFT);
    assertEquals(255, sketch.servoVUL[0]);
    click(864, 120, LEFT);
    assertEquals(254, sketch.servoVUL[0]);
    // Lowering the upper limit to 254 pulls the value from 255 down with it.
    assertEquals(254, sketch.servoVal[0]);
    assertEquals(">PT0.", sketch.msgTx);
    click(288, 120, LEFT);
    click(905, 120, LEFT);
    assertEquals(253, sketch.servoVUL[0]);
    click(905, 120, RIGHT);
    assertEquals(255, sketch.servoVUL[0]);
  }

  @Test
  void resetRestoresDefaultsAndSendsBang() {
    click(30, 120, LEFT);
    click(288, 120, LEFT);
    click(264, 120, LEFT);
    long from = mark();
    // This is the same RESET button that reset() clicks.
    click(900, 45, LEFT);
    assertFalse(sketch.Ch_En[0] || sketch.Ch_En[1]);
    assertEquals(255, sketch.servoVal[0]);
    assertEquals(0, sketch.servoVLL[0]);
    assertEquals(255, sketch.servoVUL[0]);
    expectSent(from, "!");
  }

  @Test
  void pingsAboutOnceASecondAndRepliesAreNotShown() {
    reset();
    waitFor(() -> sketch.msgRx.startsWith("Reset done"));
    long from = mark(), started = System.currentTimeMillis();
    // With limit -1 trailing empties are kept, so "a#b#c#" splits into 4 pieces; more than 3
    // pieces means at least three pings were logged.
    waitFor(() -> log().substring((int) from).split("#", -1).length > 3);
    assertTrue(System.currentTimeMillis() - started > 1500);
    // The ping replies "#" did not replace the last shown reply.
    assertEquals("Reset done\r\n", sketch.msgRx);
  }

  @Test
  void textLeavesInPacketsOfAtMost64Characters() {
    String text = "";
    // Each command, such as "PT0.PV101.", is 10 characters, so the text is 100 long: 64 go in the
    // packet and 36 stay in usbBuff.
    for (int value = 101; value <= 110; value++) text += "PT0.PV" + value + ".";
    quiet();
    // With the loop stopped, frames advance only on redraw(), so the test controls exactly one
    // sender run.
    sketch.noLoop();
    try {
      // Once no frame is running, each redraw() is one run of draw()'s packet sender.
      long[] still = { -1, 0 };
      waitFor(() -> {
        if (sketch.frameCount != still[0]) {
          still[0] = sketch.frameCount;
          still[1] = System.currentTimeMillis();
        }
        return System.currentTimeMillis() - still[1] > 200;
      });
      long from = mark();
      sketch.usbPortWrite(text);
      sketch.redraw();
      waitFor(() -> sketch.frameCount > still[0]);
      expectSent(from, text.substring(0, 64));
      assertEquals(text.substring(64), sketch.usbBuff);
    } finally {
      sketch.loop();
    }
    // After the loop resumes, the 36 remaining characters drain, so later tests start with an
    // empty buffer.
    waitFor(() -> sketch.usbBuff.isEmpty());
  }

  @Test
  void helpLineFollowsTheMouse() {
    move(900, 45);
    assertEquals("Click to send RESET command.", sketch.Help$);
    move(170, 320);
    assertEquals("USB port is connected. Click-right to disconnect.", sketch.Help$);
  }

  @Test
  void cornerClickTogglesMousePosition() {
    click(5, 5, LEFT);
    assertEquals(1, sketch.mON);
    move(400, 200);
    waitFor(() -> sketch.mXL == 400 && sketch.mYL == 200);
    click(5, 5, LEFT);
    assertEquals(0, sketch.mON);
  }

  @Test
  void stepsAreClampedAtTheLimits() {
    reset();
    click(30, 120, LEFT);
    click(839, 120, LEFT);
    assertEquals(255, sketch.servoVal[0]);
    // The SHIFT step takes the value to 250, and the lower-limit field click then sets the lower
    // limit to 250.
    shiftClick(288, 120);
    click(220, 120, LEFT);
    assertEquals(250, sketch.servoVLL[0]);
    click(839, 120, LEFT);
    click(839, 120, LEFT);
    // 252 - 5 would be 247, but the value stops at the lower limit of 250.
    shiftClick(288, 120);
    assertEquals(250, sketch.servoVal[0]);
  }

  @Test
  void limitsPushAndPullEachOther() {
    reset();
    click(30, 120, LEFT);
    shiftClick(288, 120);
    click(905, 120, LEFT);
    click(220, 120, LEFT);
    assertArrayEquals(new int[] { 249, 250, 250 }, channel0());
    // Two lower-limit steps take it from 249 to 251. This pushes the value to 251 and the upper
    // limit to 252.
    click(264, 120, LEFT);
    click(264, 120, LEFT);
    assertArrayEquals(new int[] { 251, 251, 252 }, channel0());
    // Two upper-limit steps take it from 252 to 250. This pulls the value to 250 and the lower
    // limit to 249.
    click(864, 120, LEFT);
    click(864, 120, LEFT);
    assertArrayEquals(new int[] { 249, 250, 250 }, channel0());

    // A SHIFT step of the upper limit stops at its floor of 1.
    reset();
    // x = 316 is the start of the track, so the value is 0; two up steps then make it 2.
    drag(120, 812, 316);
    click(839, 120, LEFT);
    click(839, 120, LEFT);
    click(905, 120, LEFT);
    assertArrayEquals(new int[] { 0, 2, 2 }, channel0());
    // 2 - 5 would go below zero, so the upper limit stops at 1 and the value follows it.
    shiftClick(864, 120);
    assertArrayEquals(new int[] { 0, 1, 1 }, channel0());
  }

  @Test
  void dragSnapsAChannelToAnEndWhileItsPairIsBetween() {
    reset();
    click(30, 120, LEFT);
    drag(120, 812, 564);
    long from = mark();
    drag(170, 812, 400);
    assertEquals(0, sketch.servoVal[1]);
    assertEquals(316, sketch.JoyXval[1]);
    // Dragging channel 1 sends its value 0, then channel 0's unchanged 127.
    expectSent(from, "PT1.PV0.PT0.PV127.");
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void escapeSendsXXBeforeExit() {
    long from = mark();
    quiet();
    // post() is not used here because it waits for frames that may stop once the sketch exits; 27
    // is the ESC key code.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) 27, 27));
    waitFor(() -> sketch.exited);
    expectSent(from, "XX.");
  }

  /**
   * The order is lower limit, value, upper limit, matching the asserted arrays.
   */
  static int[] channel0() {
    return new int[] { sketch.servoVLL[0], sketch.servoVal[0], sketch.servoVUL[0] };
  }

  /** RESET button: enables off, values and limits back to their defaults. */
  static void reset() {
    click(900, 45, LEFT);
  }

  static void move(int x, int y) {
    post(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, 0, 0));
  }

  static void press(int x, int y, int button) {
    move(x, y);
    // Waiting here keeps the command caused by the press from sharing the buffer with a ping or an
    // earlier command.
    quiet();
    post(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, button, 1));
  }

  static void release(int x, int y) {
    // The release always reports LEFT, also after a right-button press.
    post(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, x, y, LEFT, 1));
  }

  static void click(int x, int y, int button) {
    press(x, y, button);
    release(x, y);
  }

  static void drag(int y, int fromX, int toX) {
    press(fromX, y, LEFT);
    // A single DRAG event jumps straight to the target x, with no intermediate positions.
    post(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.DRAG, 0, toX, y, LEFT, 0));
    release(toX, y);
  }

  /** A left click with SHIFT held. */
  static void shiftClick(int x, int y) {
    shift(KeyEvent.PRESS);
    click(x, y, LEFT);
    shift(KeyEvent.RELEASE);
  }

  static void shift(int action) {
    // A CODED key with the SHIFT key code is how Processing reports the modifier key itself.
    post(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) PConstants.CODED, PConstants.SHIFT));
  }

  /** Posts through the sketch's own event queue and waits until draw() has run past it. */
  static void post(processing.event.Event event) {
    int frame = sketch.frameCount;
    sketch.postEvent(event);
    // Waiting for two frames guarantees that one complete draw() began after the event was queued
    // and handled it.
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  /**
   * Commands are made once the previous one has gone and just after a ping left, so each goes out
   * on its own.
   */
  static void quiet() {
    waitFor(() -> sketch.usbBuff.isEmpty() && (sketch.comFlag < 1 || sketch.PingCnt <= 10));
  }

  static String log() {
    try {
      // The whole file is reread on each poll, so offsets from mark() always index the current
      // content.
      return Files.readString(LOG);
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  static long mark() {
    return log().length();
  }

  /** Waits until the stand-in logged these commands in a row, pings aside. */
  static void expectSent(long from, String text) {
    // Each '.' or '!' ends a logged line, so "PT0.PV254." becomes "PT0.\nPV254.\n".
    String lines = text.replaceAll("([.!])", "$1\n");
    // Removing ping lines lets pings logged between the expected commands leave them contiguous.
    waitFor(() -> log().substring((int) from).replace("#\n", "").contains(lines));
  }

  static void waitFor(BooleanSupplier condition) {
    // Each wait gives up after 20 seconds by failing the assertion, polling every 5 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
