/*
 * Walks a source directory tree recursively and runs an external convert command on each file
 * whose extension is exactly bmp or jpg. Each result is a JPEG with the given quality and percent
 * scale, written into a mirror tree beside the source named after it plus ".resized". The
 * constructor parses the three arguments into size, quality and baseFile, then calls convert,
 * which reads those fields and increments totalConverted. The constructor prints that count at the
 * end, and main times the whole run.
 */
import java.io.File;

public class ImageResize {
  /**
   * Matching is exact and case-sensitive, so files ending in "JPG" or "jpeg" are skipped.
   */
  public static final String[] VALID_EXTENSIONS = { "bmp", "jpg" };
  /**
   * Only commands that exit with status 0 are counted.
   */
  int totalConverted = 0;
  int size;
  int quality;
  /**
   * Parent of the canonical source directory; convert uses its path length to print paths relative
   * to it.
   */
  File baseFile;

  public static void main(String[] args) {
    try {
      long startTime = System.currentTimeMillis();
      new ImageResize(args);
      System.out.printf("%.2f sec\n", (System.currentTimeMillis() - startTime) / 1000.0);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("エラー: " + e.getMessage());
    }
  }

  /**
   * A wrong argument count or a non-integer size or quality prints a message and returns early,
   * and main still prints the elapsed time. Any int, including zero or a negative value, is passed
   * on to the command unchanged.
   */
  private ImageResize(String[] args) throws Exception {
    if (args.length != 3) {
      System.out.println("Usage: java ImageResize srcDir size(%) quality");
      return;
    }
    try {
      size = Integer.parseInt(args[1]);
    } catch (Exception e) {
      System.out.println("Size is not valid! (" + args[1] + ")");
      return;
    }
    try {
      quality = Integer.parseInt(args[2]);
    } catch (Exception e) {
      System.out.println("Quality is not valid! (" + args[2] + ")");
      return;
    }
    // Canonicalizing first gives a relative argument a real parent, e.g. "photos" run from /home/u
    // yields base /home/u and output /home/u/photos.resized.
    File sourceDir = new File(args[0]).getCanonicalFile();
    baseFile = sourceDir.getParentFile();
    File resizedDir = new File(baseFile, sourceDir.getName() + ".resized");
    System.out.println("Converting... (size=" + size + "%, quality=" + quality +")");
    // An exception mid-walk skips the remaining files, but the count reached so far is still
    // printed.
    try {
      convert(sourceDir, resizedDir);
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("An error has occured while converting image(s).: " + e.getMessage());
    }
    System.out.printf("Converted %d items successfully.\n", totalConverted);
  }

  private void convert(File dir, File targetDir) throws Exception {
    // mkdir creates only one level, which is enough because the recursion creates each parent
    // directory before its children.
    targetDir.mkdir();
    File[] files = dir.listFiles();
    if (files == null)
      throw new Exception("Cannot read the directory " + dir);
    for (int i = 0; i < files.length; i++) {
      File entry = files[i];
      String name = entry.getName();
      if (!entry.isDirectory()) {
        // The base name joins all but the last dot-separated part without dots, e.g. "a.b.bmp"
        // gives parts [a, b, bmp] and the output "ab.jpg".
        String[] parts = name.split("\\.");
        String baseName = "";
        for (int j = 0; j < parts.length - 1; j++)
          baseName += parts[j];
        baseName += ".jpg";

        String ext = parts[parts.length - 1];
        boolean isValid = false;
        for (int j = 0; j < VALID_EXTENSIONS.length; j++)
          if (ext.equals(VALID_EXTENSIONS[j])) {
            isValid = true;
            break;
          }
        if (!isValid)
          continue;

        // Arguments go straight to the process without a shell, so spaces in paths need no
        // quoting; size 50 becomes "50%".
        String[] command = new String[] {
          "convert",
          "-quality", String.valueOf(quality),
          "-resize", size + "%",
          dir.getCanonicalPath() + '/' + name,
          targetDir.getCanonicalPath() + '/' + baseName
        };
        // Each convert is waited for, with its output on this console, and only one that ends
        // without error is listed and counted.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
          continue;
        // The +1 also skips the separator, e.g. base /home/u (length 7) makes /home/u/photos print
        // as photos.
        int offset = baseFile.getCanonicalPath().length() + 1;
        System.out.println(
          dir.getCanonicalPath().substring(offset) + '/' + name + " → " +
          targetDir.getCanonicalPath().substring(offset) + '/' + baseName);
        totalConverted++;
      } else convert(entry, new File(targetDir, name));
    }
  }
}
