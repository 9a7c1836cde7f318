/*
 * Stand-in for the USB servo controller board, which is a device and is not rebuilt here. It reads
 * the sketch's commands on standard input and answers on standard output; stubs/servo-controller
 * runs it behind socat on a pseudo-terminal at /dev/ttyUSB0. Each command it receives is logged
 * on standard error, one a line.
 */
import java.io.IOException;
import java.io.InputStream;

public class ServoController {

  static int channel = 0;
  // Six entries, as the sketch also addresses channels 4 and 5; SE. reports 0 to 3.
  static int[] value = new int[6];
  static int[] lowerLimit = new int[6];

  public static void main(String[] args) throws IOException {
    reset();
    InputStream in = System.in;
    StringBuilder command = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0) {
      if (c == '#' || c == '!') {
        // Ping and reset are single characters with no closing dot.
        handle(String.valueOf((char) c));
      } else if (c == '.') {
        handle(command.append('.').toString());
        command.setLength(0);
      } else if (c > ' ') {
        command.append((char) c);
      }
    }
  }

  static void handle(String command) {
    System.err.println(command);
    if (command.equals("#")) {
      answer("#");
    } else if (command.equals("!")) {
      reset();
      answer("Reset done");
    } else if (command.equals("SE.")) {
      answer("SE values " + value[0] + "," + value[1] + "," + value[2] + "," + value[3]);
    } else if (command.equals("XX.")) {
      answer("XX bye");
    } else if (command.matches("P[TVL][0-9]+\\.")) {
      int figure = Integer.parseInt(command.substring(2, command.length() - 1));
      if (command.startsWith("PT")) {
        if (figure < value.length) channel = figure;
      } else if (command.startsWith("PV")) {
        value[channel] = figure;
        answer("Ch" + channel + " value " + figure);
      } else {
        lowerLimit[channel] = figure;
        answer("Ch" + channel + " lower " + figure);
      }
    }
  }

  static void reset() {
    for (int ch = 0; ch < 4; ch++) {
      value[ch] = 255;
      lowerLimit[ch] = 0;
    }
    channel = 0;
  }

  static void answer(String line) {
    System.out.print(line + "\r\n");
    System.out.flush();
  }
}
