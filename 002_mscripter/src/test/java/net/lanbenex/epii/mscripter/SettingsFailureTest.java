package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsFailureTest {

	@Test
	public void aBadNumberShowsTheFailureAndQuits() throws Exception {
		start("game_name=T\nFPS=fast\n");
		// start has already waited for the TitleCanvas, so it can be taken at once.
		TitleCanvas tc = (TitleCanvas) current();
		waitFor("the failure screen", () -> (Integer) field(tc, "mode") == 3);
		assertEquals("Line 2 : 数字であるべきところが数字ではありません", field(tc, "failMsg"));
		waitFor("the MIDlet to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MScripterMIDlet));
	}
}
