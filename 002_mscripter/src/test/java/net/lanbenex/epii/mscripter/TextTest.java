/*
 * Tests the text window: text shown one character at a time, inline variables, colour codes,
 * clickstr waits, textoff and texton, wrapping in an image window and look-back. The settings bind
 * keys 49 and 51, '1' and '3', to look-back and keep 3 lines of it. Each test returns to the title
 * afterwards.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start(CONF + "key_look_back_up=49\nkey_look_back_down=51\nlook_back_lines=3\n");
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	private static long count(int rgb) {
		return Arrays.stream(screen()).filter(p -> p == rgb).count();
	}

	/** Pixels of text drawn green, smoothed by the host's fonts. */
	private static long green() {
		// Green means the green channel beats red by more than 0x60, which tolerates smoothed font
		// edges.
		return Arrays.stream(screen()).filter(p -> (p >> 8 & 0xff) > (p >> 16 & 0xff) + 0x60).count();
	}

	@Test
	public void textAppearsCharacterByCharacterWithItsWaits() throws Exception {
		play("*define\nclickstr \"。\",1\ncaption \"キャプ\"\ngame\n*start\ntextspeed 150\nABC@\ntextspeed 0\n"
				+ "mov %1,5\nmov $1,\"文字\"\n%1$1_@#ff0000D。E\\\nG@\ntextoff\nresettimer\nwaittimer 600\ntexton\nH@\nI#ff@\nend\n");
		// textspeed 150 is slow enough for "AB" to be seen before "C".
		waitFor("part of the text", () -> text().equals("AB"));
		waitText("ABC");
		waitFor("the caption above the game", () -> Arrays.stream(screen(), 0, 240 * 70).anyMatch(p -> p == 0xffffff));
		key(FIRE);
		// %1 and $1 expand to "5文字", and clickstr makes the text stop for a click after "。".
		waitText("ABC\n5文字_@#ff0000D。");
		key(FIRE);
		waitText("D。E");
		key(FIRE);
		// The page after the backslash is expected to begin with the colour code, and G is drawn
		// in red.
		waitText("#ff0000G");
		waitFor("the text in red", () -> count(0xff0000) > 0);
		key(FIRE);
		// textoff hides the window, so no red is left until texton.
		waitFor("the text window hidden", () -> count(0xff0000) == 0);
		// The red colour holds on after textoff and texton.
		waitText("#ff0000G\nH");
		waitFor("the text in red", () -> count(0xff0000) > 0);
		key(FIRE);
		// a colour code cut short by the end of the line is shown as text
		waitText("\nIff");
		key(FIRE);
		// end is expected to set errorMode, which toTitle then leaves by itself.
		waitFor("the end of the game", () -> (Boolean) field(current(), "errorMode"));
	}

	@Test
	public void anImageWindowWrapsTheTextAtItsRightEdge() throws Exception {
		png("w.png", 120, 60, (x, y) -> 0x0000ff);
		String line = "あいうえおかきくけこさしすせそ";
		play("*define\ngame\n*start\nsetwindow 0,0,20,4,26,26,0,0,0,1,1,\"w.png\",320,0\n" + line + "@\n");
		// the picture spans x 120 to 240 on the screen
		int columns = 120 / (Integer) field(engine().getTextWindowLayer(), "fontWidth");
		waitText(line.substring(0, columns) + "\n" + line.substring(columns));
		// The window picture itself is drawn blue behind the text.
		assertEquals(0x0000ff, pixel(200, 55));
	}

	@Test
	public void lookBackShowsPastLinesOverTheDarkenedScreen() throws Exception {
		play("*define\nlookbackcolor #00ff00\ngame\n*start\nbg white,1\nいち\\\nに\\\nさん\\\nよん\\\nご@\n");
		for (String page : new String[] { "いち", "に", "さん", "よん" }) {
			waitText(page);
			key(FIRE);
		}
		waitText("ご");
		// With look_back_lines=3 the oldest page いち is dropped, and the current page ご is not in
		// the list.
		assertEquals(Arrays.asList("に", "さん", "よん"), field(engine().getLookBackLayer(), "lookBacks"));
		// Key '1' opens look-back, which is expected to darken the white background to 0x666666
		// and show the past lines in green.
		hold('1', "the look-back", () -> pixel(200, 20) == 0x666666 && green() > 0);
		key(FIRE);
		waitFor("the game again", () -> pixel(200, 20) == 0xffffff && green() == 0);
	}
}
