/*
 * Runs one MIDlet with debug enabled. Soft key 1 opens the in-game menu and digits choose entries
 * that toggle the red debug frame, set the text speed to 0, restart the game and quit. The test
 * starts its own MIDlet and ends by quitting it, so it has no step that returns to the title.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void softKeyOneOpensTheMenuAndDigitsPick() throws Exception {
		start(CONF + "enable_debug=yes\n");
		play("*define\ndefaultspeed 200,100,0\ngame\n*start\nbg white,1\nはじめ@\n!sdおわり@\n");
		waitText("はじめ");
		key(SOFT1);
		waitFor("the menu over the game", () -> pixel(120, 90) == 0xffffff && pixel(120, -30) == 0);
		keys('1');
		waitFor("the debug frame", () -> pixel(120, 0) == 0xff0000);
		keys(SOFT1, '1');
		waitFor("no debug frame", () -> pixel(120, 0) == 0xffffff);
		keys(SOFT1, '3', '3');
		key(FIRE);
		waitText("おわり");
		// The '3', '3' choice in the menu is expected to leave the text window's speed at 0.
		assertEquals(0, (int) (Integer) field(engine().getTextWindowLayer(), "speed"));
		Object game = current();
		keys(SOFT1, '4', '1');
		waitText("はじめ");
		// A restart creates a new game screen instead of reusing the old one.
		assertNotSame(game, current());
		keys(SOFT1, '4', '3');
		waitFor("the MIDlet to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MScripterMIDlet));
	}
}
