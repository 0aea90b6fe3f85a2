/*
 * Checks that a game saved from the in-game menu comes back from the title with its variables, its
 * gosub return point, its background colour and its tachie. It also checks that the script
 * commands savegame and loadgame go back to the saved point.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.lanbenex.epii.mscripter.core.MScripter;

public class SaveLoadTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start(CONF);
		png("t.png", 4, 4, (x, y) -> 0xff0000);
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	@Test
	public void savedGameComesBackFromTheTitle() throws Exception {
		play("*define\ngame\n*start\nbg #336699,1\nld c,\":c;t.png\",1\nmov %0,7\nmov $0,\"abc\"\nmov %200,42\nmov $200,\"xyz\"\n"
				+ "gosub *sub\n%0 $0 %200 $200@\nend\n*sub\nサ_@ブ@\nreturn\n");
		waitText("サ_@ブ");
		// Soft key 1 opens the menu, and the two digits are the keys that save the game here.
		keys(SOFT1, '1', '1');
		toTitle();
		// Saving and quitting must log no warning.
		assertFalse(out(), out().contains("Warning"));
		// On the title, DOWN then FIRE loads a game, while play uses UP then FIRE to start one.
		key(DOWN);
		key(FIRE);
		waitFor("the game screen", () -> current() instanceof MainCanvas);
		waitText("サ_@ブ");
		MScripter ms = engine();
		assertEquals(7, ms.getNumberVariable(0));
		assertEquals("abc", ms.getStringVariable(0));
		assertEquals(42, ms.getNumberVariable(200));
		assertEquals("xyz", ms.getStringVariable(200));
		waitFor("the background colour and the tachie", () -> pixel(120, 10) == 0x336699 && pixel(120, 178) == 0xff0000);
		// the load closed the stores it read, so one can be deleted
		RecordStore.deleteRecordStore(MScripterConfig.GAME_NAME + "tcl");
		key(FIRE);
		// After the click, return goes back from *sub and the next line prints the four variables
		// restored by the load.
		waitText("7abc42xyz");
	}

	@Test
	public void scriptSavesAndLoads() throws Exception {
		// Each pass from savegame increments %201, while loadgame restores %0 to 1.
		play("*define\ngame\n*start\nmov %0,1\nsavegame\nmov %1,%0\nmov %0,2\ninc %201\nあ@\nloadgame\nい@\n");
		waitText("あ");
		int passes = engine().getNumberVariable(201);
		key(FIRE);
		// %201 is not rolled back by loadgame, so the second pass shows it one higher, and %1
		// again copies the restored 1.
		waitFor("the saved line again", () -> engine().getNumberVariable(201) == passes + 1 && text().equals("あ"));
		assertEquals(1, engine().getNumberVariable(1));
	}
}
