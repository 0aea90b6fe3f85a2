/*
 * Shrinks a Shift-JIS script file by dropping blank lines, comment lines, trailing comments and
 * lines whose leading command word is in a fixed list. Each line that ends in a comma is written
 * with no newline, so the next kept line joins it. main chooses between a two-path command line
 * and a -g mode that asks for both paths with file dialogs. Both modes end in reduce, which
 * streams each line through chopComment and getCommand, then prints the input and output sizes and
 * their ratio.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Scanner;

import javax.swing.JFileChooser;

public class ScenarioReducer {
  /**
   * Entries must be lowercase to match, because getCommand returns the word as written and only
   * for lines starting with a lowercase letter.
   */
  private static final String[] UNSUPPORTED_COMMANDS = { "lookbackbutton",
      "savename", "filelog", "soundpressplgin", "cdfadeout", "spi", "arc",
      "defaultfont", "menuselectcolor", "lookbackvoice", "clickvoice",
      "selectvoice", "menuselectvoice", "globalon", "rlookback", "roff",
      "rmenu", "menusetwindow", "killmenu", "mousecursor", "autoclick",
      "quakex", "quakey", "menu_full", "menu_window", "monocro", "nega", "tal",

      "play", "playonce", "stop", "wave", "waveloop", "wavestop", "playstop",
      "mp3", "mp3loop", "avi", "savenumber",

      "rmode", "systemcall", "lookbackflush", "inputstr", "getreg", "getini",
      "dwave", "dwaveload", "dwaveloop", "dwaveplay", "dwaveplayloop",
      "dwavestop", };
  static {
    // Sorted once at class load because reduce looks names up with binarySearch, which needs a
    // sorted array.
    Arrays.sort(UNSUPPORTED_COMMANDS);
  };

  public static void main(String[] args) {
    System.out.println("Scenario Reducer");
    // One argument must be -g; any count other than one or two shows usage.
    switch (args.length) {
    case 1:
      if (args[0].equals("-g"))
        reduceGUI();
      else {
        System.out.println("Invalid option: " + args[0]);
        showUsage();
      }
      break;
    case 2:
      reduce(args[0], args[1]);
      break;
    default:
      showUsage();
    }
  }

  public static void showUsage() {
    System.out.println("Usage:");
    System.out.println("java ScenarioReducer infile outfile");
    System.out.println("java ScenarioReducer -g");
  }

  public static void reduceGUI() {
    JFileChooser fc = new JFileChooser(".");
    fc.setDialogTitle("変換元ファイルを指定してください");
    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      String inPath = fc.getSelectedFile().getPath();
      fc.setDialogTitle("変換先ファイルを指定してください");
      if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
        reduce(inPath, fc.getSelectedFile().getPath());
      else System.out.println("変換先ファイルの選択に失敗しました");
    } else System.out.println("変換元ファイルの選択に失敗しました");
  }

  public static void reduce(String inPath, String outPath) {
    System.out.print("ファイルを開いています...");
    Scanner in = null;
    PrintStream out = null;
    // If opening the output fails, the already opened scanner is closed before returning.
    try {
      in = new Scanner(new FileInputStream(inPath), "SJIS");
      out = new PrintStream(new FileOutputStream(outPath), false, "SJIS");
    } catch (Exception e) {
      System.out.println("失敗");
      if (in != null)
        in.close();
      if (out != null)
        out.close();
      return;
    }
    System.out.println("成功");
    System.out.println("変換しています...");
    // Lines ending in ',' and the last line are written without a newline, so a comma line
    // continues onto the next kept line.
    while (in.hasNext()) {
      String line = in.nextLine().trim();
      // Skipping empty lines protects the charAt(0) check below; ";mode" lines are written out and
      // then still dropped as comments.
      if (line.length() <= 0)
        continue;

      // check ;mode
      if (line.matches("^;mode\\d+$"))
        out.print(line + "\n");

      // ignore comment
      if (line.charAt(0) == ';')
        continue;

      // ignore unsupported command
      line = chopComment(line);
      // The line is neither empty nor starts with ';', so chopComment keeps its first character
      // and the last-character check below is safe; e.g. "play 1 ;bgm" becomes "play 1", command
      // "play", and the line is dropped.
      String command = getCommand(line);
      if (command != null && Arrays.binarySearch(UNSUPPORTED_COMMANDS, command) >= 0)
        continue;

      // ignore new line
      if (line.charAt(line.length() - 1) == ',' || !in.hasNext())
        out.print(line);
      else out.print(line + "\n");
    }
    System.out.println("変換を完了しました");

    // show ratio
    in.close();
    // Closing the output flushes it before its size is read below.
    out.close();
    long inSize = new File(inPath).length();
    long outSize = new File(outPath).length();
    // For example, 200 KiB in and 150 KiB out prints 75.00%.
    System.out.printf("%.2fKiB -> %.2fKiB (%.2f%%)\n", inSize / 1024.0,
                      outSize / 1024.0, 100.0 * outSize / inSize);
  }

  /**
   * Each double quote toggles the quoted state, so a ';' inside quotes is kept: mov $1,"a;b" ;note
   * becomes mov $1,"a;b". An unclosed quote keeps the rest of the line.
   */
  public static String chopComment(String s) {
    int i = 0;
    int quote = 0;
    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"')
        quote = quote == 0 ? 1 : 0;
      else if (c == ';' && quote == 0)
        break;
    }
    return s.substring(0, i).trim();
  }

  /**
   * Returns the first whitespace-separated word only for lines starting with a lowercase ASCII
   * letter, e.g. "wave se.wav" gives "wave" and "*label" gives null.
   */
  public static String getCommand(String s) {
    if (s.length() < 1)
      return null;
    if ('a' <= s.charAt(0) && s.charAt(0) <= 'z')
      return s.split("\\s+", 2)[0].trim();
    else
      return null;
  }
}
