/*
 * Tests the ImageResize program. Small images are written into a temporary tree, and main runs
 * through Console so its printed output is captured. The test then checks the printed
 * source-to-target mappings, the count line and the width and height of each resized file. A
 * second test passes a size that is not a number and checks that the error is printed before any
 * conversion starts.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageResizeTest {

  private static void image(File f, String format) throws Exception {
    f.getParentFile().mkdirs();
    // ImageIO.write returns false when no writer handles the format, so the assert stops the test
    // before it can run on a missing source image.
    assertTrue(ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), format, f));
  }

  @Test
  public void resizesEveryBmpAndJpgIntoTheSiblingTree() throws Exception {
    File src = new File(Files.createTempDirectory("resize").toFile(), "pics");
    image(new File(src, "a.bmp"), "bmp");
    // The dotted directory and the dotted file name check that only the file's own dots are
    // dropped: b.c.jpg becomes bc.jpg while sub.dir keeps its name.
    image(new File(src, "sub.dir/b.c.jpg"), "jpg");
    Files.write(new File(src, "notes.txt").toPath(), "skip".getBytes());

    // With 50 as the size, the 40x20 sources are expected to come out 20x10, as checked below.
    String out = Console.run(() -> ImageResize.main(new String[] { src.getPath(), "50", "80" }));

    assertTrue(out, out.contains("pics/a.bmp → pics.resized/a.jpg"));
    assertTrue(out, out.contains("pics/sub.dir/b.c.jpg → pics.resized/sub.dir/bc.jpg"));
    assertTrue(out, out.contains("Converted 2 items successfully."));
    File dst = new File(src.getParentFile(), "pics.resized");
    for (String name : new String[] { "a.jpg", "sub.dir/bc.jpg" }) {
      // written before ImageResize returns, since it waits for each convert
      BufferedImage img = ImageIO.read(new File(dst, name));
      assertEquals(20, img.getWidth());
      assertEquals(10, img.getHeight());
    }
    // Only the bmp and jpg files are converted, so the text file leaves no counterpart in the
    // target tree.
    assertFalse(new File(dst, "notes.jpg").exists());
  }

  @Test
  public void rejectsASizeThatIsNoNumber() {
    String out = Console.run(() -> ImageResize.main(new String[] { "x", "big", "80" }));
    assertTrue(out, out.contains("Size is not valid! (big)"));
    assertFalse(out, out.contains("Converting"));
  }
}
