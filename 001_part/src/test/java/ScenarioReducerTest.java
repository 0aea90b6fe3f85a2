/*
 * Tests ScenarioReducer from command-line arguments and through its two file-chooser dialogs,
 * comparing the Shift_JIS output with OUT. The dialog test runs main on its own thread and polls
 * the open windows for a JDialog with the expected title. It then drives the chooser on the event
 * thread and joins the worker before it reads the file or the captured log. The missing-input test
 * checks that the open step reports failure and that conversion never begins.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScenarioReducerTest {
  private static final Charset SJIS = Charset.forName("SJIS");
  /**
   * From IN to OUT the reducer keeps ";mode320" but drops the "; comment" line, the blank line and
   * the wave line. It trims leading spaces and cuts the trailing ";note" while keeping the ";"
   * inside quotes. It joins the select line that ends in a comma with the next line, and writes no
   * final newline.
   */
  private static final String IN = ";mode320\n; comment\n*define\n  caption \"a;b\" ;note\nwave \"x.wav\"\n\n"
      + "select \"はい\", *yes,\n       \"いいえ\", *no\nend\n";
  private static final String OUT = ";mode320\n*define\ncaption \"a;b\"\nselect \"はい\", *yes,\"いいえ\", *no\nend";

  private static File scenario() throws Exception {
    File in = File.createTempFile("scenario", ".txt");
    // Written in Shift_JIS because the output is decoded with the same charset before it is
    // compared.
    Files.write(in.toPath(), IN.getBytes(SJIS));
    return in;
  }

  @Test
  public void reducesAScenarioFromTheCommandLine() throws Exception {
    File in = scenario();
    File out = File.createTempFile("reduced", ".txt");
    String log = Console.run(() -> ScenarioReducer.main(new String[] { in.getPath(), out.getPath() }));
    assertEquals(OUT, new String(Files.readAllBytes(out.toPath()), SJIS));
    assertTrue(log, log.contains("変換を完了しました"));
    assertTrue(log, log.contains("KiB -> "));
  }

  @Test
  public void reportsAMissingInput() throws Exception {
    File out = File.createTempFile("reduced", ".txt");
    String log = Console.run(() -> ScenarioReducer.main(new String[] { "/no/such/file", out.getPath() }));
    assertTrue(log, log.contains("ファイルを開いています...失敗"));
    assertFalse(log, log.contains("変換しています"));
  }

  /** Waits for a shown file chooser whose title is the given one. */
  private static JFileChooser chooser(String title) throws Exception {
    // 300 polls 100 ms apart give the dialog about 30 seconds to appear.
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof javax.swing.JDialog && title.equals(((javax.swing.JDialog) w).getTitle())) {
          JFileChooser fc = find(w);
          if (fc != null)
            return fc;
        }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  /**
   * Searches depth-first and returns the first JFileChooser found; once fc is set, the remaining
   * children are skipped.
   */
  private static JFileChooser find(java.awt.Container c) {
    JFileChooser fc = null;
    for (java.awt.Component k : c.getComponents())
      if (fc == null && k instanceof java.awt.Container)
        fc = k instanceof JFileChooser ? (JFileChooser) k : find((java.awt.Container) k);
    return fc;
  }

  /** Runs the dialog form on its own thread; the log is filled when it ends. */
  private static Thread reduceGUI(String[] log) {
    // log[0] is written only when main returns, so callers read it after join.
    Thread run = new Thread(() -> log[0] = Console.run(() -> ScenarioReducer.main(new String[] { "-g" })));
    run.start();
    return run;
  }

  @Test
  public void reducesThroughTheDialogs() throws Exception {
    assertNotNull("the dialogs need a display (Xvfb)", System.getenv("DISPLAY"));
    File in = scenario();
    // The output goes next to the input, with ".out" added to the name.
    File out = new File(in.getParentFile(), in.getName() + ".out");
    String[] log = new String[1];
    Thread run = reduceGUI(log);
    JFileChooser open = chooser("変換元ファイルを指定してください");
    // invokeAndWait touches the chooser on the event thread; approving closes the dialog so main
    // can move on to the save dialog.
    SwingUtilities.invokeAndWait(() -> { open.setSelectedFile(in); open.approveSelection(); });
    JFileChooser save = chooser("変換先ファイルを指定してください");
    SwingUtilities.invokeAndWait(() -> { save.setSelectedFile(out); save.approveSelection(); });
    // If the 30-second join times out, the output comparison below fails instead of the test
    // hanging.
    run.join(30000);
    assertEquals(OUT, new String(Files.readAllBytes(out.toPath()), SJIS));

    run = reduceGUI(log);
    JFileChooser cancelled = chooser("変換元ファイルを指定してください");
    // Cancelling the first dialog is expected to end the run with the selection-failure message.
    SwingUtilities.invokeAndWait(cancelled::cancelSelection);
    run.join(30000);
    assertTrue(log[0], log[0].contains("変換元ファイルの選択に失敗しました"));
  }
}
