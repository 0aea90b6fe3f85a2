package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.lanbenex.epii.mscripter.core.MScripter;

public class SaveLoadTest {

	@BeforeClass
	public static void startMIDlet() throws Exception {
		start(CONF);
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	@Test
	public void savedGameComesBackFromTheTitle() throws Exception {
		play("*define\ngame\n*start\nbg #336699,1\nmov %0,7\nmov $0,\"abc\"\nmov %200,42\nmov $200,\"xyz\"\n"
				+ "gosub *sub\n%0 $0 %200 $200@\nend\n*sub\nサブ@\nreturn\n");
		waitText("サブ");
		keys(SOFT1, '1', '1');
		toTitle();
		assertFalse(out(), out().contains("Warning"));
		key(DOWN);
		key(FIRE);
		waitFor("the game screen", () -> current() instanceof MainCanvas);
		waitText("サブ");
		MScripter ms = engine();
		assertEquals(7, ms.getNumberVariable(0));
		assertEquals("abc", ms.getStringVariable(0));
		assertEquals(42, ms.getNumberVariable(200));
		assertEquals("xyz", ms.getStringVariable(200));
		waitFor("the background colour", () -> pixel(120, 10) == 0x336699);
		key(FIRE);
		waitText("7abc42xyz");
	}

	@Test
	public void scriptSavesAndLoads() throws Exception {
		play("*define\ngame\n*start\nmov %0,1\nsavegame\nmov %1,%0\nmov %0,2\ninc %201\nあ@\nloadgame\nい@\n");
		waitText("あ");
		int passes = engine().getNumberVariable(201);
		key(FIRE);
		waitFor("the saved line again", () -> engine().getNumberVariable(201) == passes + 1 && text().equals("あ"));
		assertEquals(1, engine().getNumberVariable(1));
	}
}
