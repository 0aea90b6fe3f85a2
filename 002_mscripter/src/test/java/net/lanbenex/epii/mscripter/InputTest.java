/*
 * Drives the MIDlet with key presses to check the mouse cursor, choice highlighting, buttons and
 * the advance and skip keys. Setup writes b.png, green on its left half and blue on its right, and
 * the all-yellow s.png. After each test the game goes back to the title, so the next one starts
 * from the menu.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		// key_skip=35 is the '#' key held at the end of the last test; mouse_cursor_auto_hide=600
		// lets the idle cursor disappear, which that test waits for.
		start(CONF + "key_skip=35\nmouse_cursor_auto_hide=600\n");
		png("b.png", 120, 30, (x, y) -> x < 60 ? 0x00ff00 : 0x0000ff);
		png("s.png", 40, 40, (x, y) -> 0xffff00);
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	private static boolean shows(IntPredicate colour) {
		// The range covers screen rows 70 to 249, the 180 rows of the game area that pixel also
		// offsets by 70.
		return Arrays.stream(screen(), 70 * 240, 250 * 240).anyMatch(colour);
	}

	/** The top of the text window's row. */
	private static int row(int n) {
		// For example, with a font height of 12, row 1 starts at 18; the tests aim 3 pixels below
		// a row's top.
		return 6 + n * (Integer) field(engine().getTextWindowLayer(), "fontHeight");
	}

	@Test
	public void choicesHighlightUnderTheCursorAndAClickPicks() throws Exception {
		play("*define\nselectcolor #ff0000,#0000ff\ngame\n*start\nselect \"はい\",*yes,\"いいえ\",*no\n"
				+ "*yes\nはい@\nend\n*no\nいいえ@\nselnum %3,\"a\",\"b\"\nend\n");
		// A colour counts as red or blue when that channel beats the other by more than 0x60,
		// which tolerates font smoothing; p >> 16 is the red channel alone because screen masks
		// off alpha.
		IntPredicate red = p -> (p >> 16) > (p & 0xff) + 0x60, blue = p -> (p & 0xff) > (p >> 16) + 0x60;
		// selectcolor makes the highlighted choice red and the others blue, and nothing is
		// highlighted until the cursor is over a choice.
		waitFor("the choices", () -> shows(blue) && !shows(red));
		moveCursor(DOWN, row(1) + 3);
		waitFor("the second choice highlighted", () -> shows(red) && shows(blue));
		key(FIRE);
		waitText("いいえ");
		key(FIRE);
		// Row 2 is expected to hold the second selnum choice, which is stored as 1.
		moveCursor(DOWN, row(2) + 3);
		key(FIRE);
		waitFor("the choice stored", () -> engine().getNumberVariable(3) == 1);
	}

	@Test
	public void aClickOnAButtonStoresItsNumber() throws Exception {
		play("*define\ngame\n*start\nbtndef \"b.png\"\nbtn 1,0,0,160,80,0,0\nbtn 2,160,0,160,80,160,0\nbtnwait %0\n"
				+ "lsp 5,\"s.png\",0,200\nspbtn 5,3\nbtnwait2 %1\ncsp -1\nlsp 5,\":c;s.png\",400,0\nおわり@\n");
		// Buttons stay undrawn until the cursor is over one; then that button's part of b.png
		// shows, so (90, 15) turns blue while (30, 15) stays black.
		waitFor("the buttons hidden", () -> pixel(90, 15) == 0);
		moveCursor(RIGHT, 70);
		moveCursor(DOWN, 10);
		waitFor("button 2 under the cursor", () -> pixel(90, 15) == 0x0000ff && pixel(30, 15) == 0);
		key(FIRE);
		waitFor("button 2 stored", () -> engine().getNumberVariable(0) == 2);
		moveCursor(LEFT, 20);
		moveCursor(DOWN, 90);
		key(FIRE);
		waitText("おわり");
		// The failure message carries the console output and the cursor position to show where the
		// click landed.
		assertEquals(out() + engine().getX() + "," + engine().getY(), 3, engine().getNumberVariable(1));
		// A sprite put where a button was cleared must show as a plain sprite, so yellow appears
		// at (170, 20).
		waitFor("a sprite put where a button was cleared, shown as no button", () -> pixel(170, 20) == 0xffff00);
	}

	@Test
	public void arrowsMoveTheCursorFireAndSkipAdvance() throws Exception {
		play("*define\ngame\n*start\nbg #000080,1\nいち@\nに@\nさん@\nよん@\nご@\n");
		waitText("いち");
		moveCursor(DOWN, 90);
		// the times at which the cursor passes x 0, 40 and 80
		long[] t = { System.currentTimeMillis(), 0, 0 };
		hold(RIGHT, "the cursor at the edge", () -> {
			for (int i = 1; i < 3; i++)
				if (t[i] == 0 && engine().getX() >= 40 * i)
					t[i] = System.currentTimeMillis();
			// 239 is the last column of the 240-pixel screen, where the cursor is expected to
			// stop.
			return engine().getX() == 239;
		});
		// Covering 40 to 80 faster than 0 to 40 shows the cursor accelerates while the key is
		// held.
		assertTrue("the cursor speeds up", t[2] - t[1] < t[1] - t[0]);
		Thread.sleep(200);
		// After release the cursor is still at the edge and has not moved past it.
		assertEquals(239, engine().getX());
		waitFor("the cursor on the screen", () -> pixel(237, 90) == 0xffffff);
		waitFor("the cursor hidden when idle", () -> pixel(237, 90) == 0x000080);
		// The digit 5 is expected to advance the text like FIRE.
		key('5');
		waitText("に");
		key(FIRE);
		waitText("さん");
		// Holding the skip key must run through the remaining pages up to the last one.
		hold('#', "the skip key to go on", () -> text().endsWith("ご"));
	}
}
